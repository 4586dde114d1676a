// Stand-in for fb-like's FBLikeView: a frame around the Facebook LikeView stand-in, enabled while someone is logged in to Facebook.
package com.inthecheesefactory.lib.fblike.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.AccessToken;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.widget.LikeView;

public class FBLikeView extends FrameLayout {

    private final LikeView likeView;

    public FBLikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        likeView = new LikeView(context);
        addView(likeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                likeView.performClick();
            }
        });
        loginStatusChanged();
    }

    public LikeView getLikeView() {
        return likeView;
    }

    public void loginStatusChanged() {
        likeView.setEnabled(AccessToken.getCurrentAccessToken() != null);
    }

    /** Hands a like result, which the host receives, back to the like view. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CallbackManagerImpl.RequestCodeOffset.Like.toRequestCode()) {
            likeView.onLikeResult(resultCode, data);
        }
    }
}
