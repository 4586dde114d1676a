// Stand-in for the Zendesk SDK's BaseZendeskFeedbackConfiguration: names the subject of feedback requests.
package com.zendesk.sdk.feedback;

public abstract class BaseZendeskFeedbackConfiguration {

    public abstract String getRequestSubject();
}
