// Stand-in for the Facebook SDK's LikeView: a Like button that likes its object as the signed-in account and reports to its fragment's onActivityResult.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

public class LikeView extends Button {

    public enum ObjectType { PAGE }

    public enum HorizontalAlignment { RIGHT }

    public enum AuxiliaryViewPosition { TOP }

    public enum Style { BUTTON }

    public interface OnErrorListener {
        void onError(FacebookException e);
    }

    private static final String RESULT_ARGS = "com.facebook.platform.protocol.RESULT_ARGS";
    private static final String OBJECT_IS_LIKED = "object_is_liked";
    private static final int LIKE_REQUEST_CODE = CallbackManagerImpl.RequestCodeOffset.Like.toRequestCode();

    private String objectId;
    private Fragment fragment;
    private OnErrorListener onErrorListener;
    private boolean liked;

    public LikeView(Context context) {
        super(context);
        setText("Like");
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLike();
            }
        });
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setObjectIdAndType(String objectId, ObjectType objectType) {
        // The object type is ignored here, while the SDK's LikeView keeps it with the id.
        this.objectId = objectId;
    }

    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    }

    /** This stand-in has no auxiliary view (like count or social sentence). */
    public void setAuxiliaryViewPosition(AuxiliaryViewPosition auxiliaryViewPosition) {
    }

    /** BUTTON is the only style this stand-in draws. */
    public void setLikeViewStyle(Style likeViewStyle) {
    }

    public void setOnErrorListener(OnErrorListener onErrorListener) {
        this.onErrorListener = onErrorListener;
    }

    /** Takes the like state from a like result that came back through the host. */
    public void onLikeResult(int resultCode, Intent data) {
        Bundle args = data == null ? null : data.getBundleExtra(RESULT_ARGS);
        if (resultCode == Activity.RESULT_OK && args != null) {
            liked = args.getBoolean(OBJECT_IS_LIKED);
            setText(liked ? "Liked" : "Like");
        }
    }

    private void toggleLike() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null || objectId == null) {
            if (onErrorListener != null) {
                onErrorListener.onError(new FacebookException(token == null ? "Not logged in to Facebook" : "Nothing to like"));
            }
            return;
        }
        Bundle args = new Bundle();
        args.putBoolean(OBJECT_IS_LIKED, !liked);
        final Intent data = new Intent().putExtra(RESULT_ARGS, args);
        // Nothing is sent to Facebook. The like only flips the local state, through the fragment's
        // onActivityResult or directly.
        Log.i("LikeView", token.getUserId() + (liked ? " unliked " : " liked ") + objectId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fragment != null) {
                    fragment.onActivityResult(LIKE_REQUEST_CODE, Activity.RESULT_OK, data);
                } else {
                    onLikeResult(Activity.RESULT_OK, data);
                }
            }
        });
    }
}
