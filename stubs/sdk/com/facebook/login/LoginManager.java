// Stand-in for the Facebook SDK's LoginManager: logs in as the account named by the system properties facebook.userId and facebook.token.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;
import java.util.Date;

public class LoginManager {

    private static final String EXTRA_ACCESS_TOKEN = "com.facebook.login.ACCESS_TOKEN";
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
    private static final int LOGIN_REQUEST_CODE = CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();

    private static LoginManager instance;

    private CallbackManagerImpl callbackManager;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, use CallbackManager.Factory.create()");
        }
        this.callbackManager = (CallbackManagerImpl) callbackManager;
        this.callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                return LoginManager.this.onActivityResult(resultCode, data, callback);
            }
        });
    }

    /**
     * The result goes to the callback manager last registered: OK with a token when both
     * properties are set, else cancelled (nobody to log in as).
     */
    public void logInWithReadPermissions(Collection<String> permissions) {
        // Unlike the SDK's logInWithReadPermissions, no login screen opens and no Activity is
        // taken. The result is posted straight to the callback manager.
        String userId = System.getProperty("facebook.userId");
        String token = System.getProperty("facebook.token");
        Intent data = new Intent();
        int resultCode = Activity.RESULT_CANCELED;
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token)) {
            Date expires = new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS);
            data.putExtra(EXTRA_ACCESS_TOKEN, new AccessToken(token, userId, permissions, expires));
            resultCode = Activity.RESULT_OK;
        }
        if (callbackManager != null) {
            callbackManager.postActivityResult(LOGIN_REQUEST_CODE, resultCode, data);
        }
    }

    public void logOut() {
        // Only the token is cleared here. The Facebook SDK's logOut also clears the current
        // Profile.
        AccessToken.setCurrentAccessToken(null);
    }

    private boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        AccessToken token = data == null ? null : (AccessToken) data.getSerializableExtra(EXTRA_ACCESS_TOKEN);
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel();
        } else if (token == null) {
            callback.onError(new FacebookException("Login result without an access token"));
        } else {
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token));
        }
        return true;
    }
}
