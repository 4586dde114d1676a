// Stand-in for the Facebook SDK's CallbackManagerImpl: the request codes of Facebook results and the callbacks registered for them.
package com.facebook.internal;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;

import java.util.HashMap;
import java.util.Map;

public class CallbackManagerImpl implements CallbackManager {

    private static final int BASE_REQUEST_CODE = 0xface;

    public enum RequestCodeOffset {
        Login, Share, Like;

        public int toRequestCode() {
            return BASE_REQUEST_CODE + ordinal();
        }
    }

    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, Callback> callbacks = new HashMap<Integer, Callback>();

    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        return callback != null && callback.onActivityResult(resultCode, data);
    }

    /**
     * No Facebook screen runs here, so a result is handed to this manager on the main thread, as
     * the host activity's onActivityResult would forward it.
     */
    public void postActivityResult(final int requestCode, final int resultCode, final Intent data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onActivityResult(requestCode, resultCode, data);
            }
        });
    }
}
