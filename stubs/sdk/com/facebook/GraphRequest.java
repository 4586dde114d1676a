// Stand-in for the Facebook SDK's GraphRequest: there is no Graph service here, so a request completes with an error response.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.graphPath = graphPath;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public void executeAsync() {
        // Never contacts the Graph API. Each request ends with an error response and no JSON, and
        // the token and parameters are ignored.
        final GraphResponse response = new GraphResponse(null, "no Graph API service here: " + httpMethod + " " + graphPath);
        Log.w("GraphRequest", response.toString());
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(response);
            }
        });
    }
}
