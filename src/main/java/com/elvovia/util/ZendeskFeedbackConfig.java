/*
 * Supplies a fixed request subject to the feedback configuration by overriding getRequestSubject.
 */
package com.elvovia.util;

import com.zendesk.sdk.feedback.BaseZendeskFeedbackConfiguration;

public class ZendeskFeedbackConfig extends BaseZendeskFeedbackConfiguration {

    @Override
    public String getRequestSubject() {
        return "Rate"; //a custom subject
    }
}
