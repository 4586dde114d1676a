// Stand-in for the Zendesk SDK's CreateRequest: a support request to create.
package com.zendesk.sdk.model.request;

import java.util.List;

/**
 * Holds a request's subject, description and tags; toString prints all three.
 */
public class CreateRequest {

    private String subject;
    private String description;
    private List<String> tags;

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    @Override
    public String toString() {
        return "{CreateRequest subject: " + subject + ", tags: " + tags + ", description: " + description + "}";
    }
}
