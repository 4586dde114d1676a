package com.elvovia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Slide-to-confirm control: letting go of the thumb at the end of the track calls handleSlide(),
 * letting go earlier springs it back to the start. A listener set with setOnSeekBarChangeListener
 * still receives every change.
 */
public class SlideButton extends SeekBar {

    private SlideButtonListener slideListener;
    private OnSeekBarChangeListener changeListener;
    private boolean springingBack;

    public SlideButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The spring-back follows the user's release, so it is reported as a user change.
                if (changeListener != null) changeListener.onProgressChanged(seekBar, progress, fromUser || springingBack);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (changeListener != null) changeListener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (changeListener != null) changeListener.onStopTrackingTouch(seekBar);
                if (getProgress() >= getMax()) {
                    if (slideListener != null) slideListener.handleSlide();
                } else {
                    springingBack = true;
                    setProgress(0);
                    springingBack = false;
                }
            }
        });
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        changeListener = listener;
    }

    public void setSlideButtonListener(SlideButtonListener listener) {
        slideListener = listener;
    }

    public interface SlideButtonListener {
        void handleSlide();
    }
}
