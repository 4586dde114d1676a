// Stand-in for the Zendesk SDK's RequestProvider: keeps created support requests in memory and logs them.
package com.zendesk.sdk.network;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the Zendesk SDK, no server is called: requests with a description are kept in memory;
 * blank ones fail.
 */
public class RequestProvider {

    private final List<CreateRequest> requests = new ArrayList<CreateRequest>();

    public void createRequest(final CreateRequest request, final ZendeskCallback<CreateRequest> callback) {
        final boolean created = !TextUtils.isEmpty(request.getDescription());
        if (created) {
            requests.add(request);
            Log.i("RequestProvider", "request #" + requests.size() + " " + request);
        }
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (created) {
                    callback.onSuccess(request);
                } else {
                    callback.onError(new ErrorResponse("Description: cannot be blank"));
                }
            }
        });
    }
}
