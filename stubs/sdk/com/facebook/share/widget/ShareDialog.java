// Stand-in for the Facebook SDK's ShareDialog: shares a link as the signed-in account and reports through the callback manager.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    private static final String EXTRA_POST_ID = "com.facebook.share.POST_ID";
    private static final int SHARE_REQUEST_CODE = CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode();

    private static int posts;

    private CallbackManagerImpl callbackManager;

    /**
     * The fragment is ignored, and no dialog ever opens, unlike the SDK's ShareDialog.
     */
    public ShareDialog(Fragment fragment) {
    }

    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        this.callbackManager = (CallbackManagerImpl) callbackManager;
        this.callbackManager.registerCallback(SHARE_REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new Sharer.Result(data.getStringExtra(EXTRA_POST_ID)));
                } else {
                    callback.onCancel();
                }
                return true;
            }
        });
    }

    /**
     * Signed in, the link is posted as that account; with nobody signed in the share is cancelled.
     */
    public void show(ShareLinkContent content) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        Intent data = new Intent();
        int resultCode = Activity.RESULT_CANCELED;
        if (token != null) {
            // Nothing reaches Facebook. The post id is made up from the user id and a count of
            // shares in this process, so the third share gives the user id followed by "_3".
            data.putExtra(EXTRA_POST_ID, token.getUserId() + "_" + (++posts));
            resultCode = Activity.RESULT_OK;
            Log.i("ShareDialog", token.getUserId() + " shared " + content);
        }
        if (callbackManager != null) {
            callbackManager.postActivityResult(SHARE_REQUEST_CODE, resultCode, data);
        }
    }
}
