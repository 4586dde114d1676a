/*
 * An ImageView that drives a frame animation set as its background. Each draw and each
 * setBackgroundResource call stores the background in frameByFrame, and startAnimation and
 * stopAnimation run it and track the state in animating. A background of another type keeps the
 * old field value and only prints the stack trace. Failures in start or stop, such as a still-null
 * field, are logged and not thrown.
 */
package com.elvovia.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.androidquery.util.AQUtility;

public class SignalImage extends ImageView {
    AnimationDrawable frameByFrame;
    private boolean animating = false;

    public SignalImage(Context context) {
        super(context);
    }

    public SignalImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SignalImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();

    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            // Reading the background again on each draw picks up a background set other than
            // through setBackgroundResource, such as from the layout.
            frameByFrame = (AnimationDrawable) getBackground();
        } catch (ClassCastException  e) {
            e.printStackTrace();
        }
    }

    private void init() {
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        try {
            frameByFrame = (AnimationDrawable) getBackground();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    public void startAnimation() {
        try{
            // Repeated starts do nothing until stopAnimation clears the flag. The flag is set only
            // once the drawable has started, so a start before the field is set can be retried.
            if (animating)
                return;
            frameByFrame.start();
            animating = true;
        }catch (Exception e){
            AQUtility.debug(e);
        }

    }

    public boolean isAnimating(){
        return animating;
    }
    public void stopAnimation() {
        try{
            // The flag is cleared before stop, so a later start is allowed even if stop throws.
            animating = false;
            frameByFrame.stop();
        }catch (Exception e){
            AQUtility.debug(e);
        }


    }
}
