// Stand-in for the Facebook SDK's GraphResponse: the body of a Graph request, or the error it failed with.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject json;
    private final String error;

    GraphResponse(JSONObject json, String error) {
        this.json = json;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return json;
    }

    @Override
    public String toString() {
        return "{GraphResponse json: " + json + ", error: " + error + "}";
    }
}
