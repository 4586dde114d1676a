package com.elvovia.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;

import com.androidquery.util.AQUtility;

import java.lang.reflect.Field;

/**
 * ViewPager that moves to the next page every interval, wrapping to the first page when cycling,
 * and pausing while touched when asked. Auto scrolls run slower by the duration factor.
 */
public class AutoScrollViewPager extends ViewPager {

    private static final int MSG_SCROLL = 0;

    private long interval = 1500;
    private boolean cycle = true;
    private boolean stopScrollWhenTouch = true;
    private double autoScrollFactor = 1;
    private boolean autoScroll = false;
    private boolean stoppedByTouch = false;
    private ScrollerCustomDuration scroller;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SCROLL && autoScroll) {
                scrollOnce();
                sendScroll(interval);
            }
        }
    };

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScroller();
    }

    /**
     * Replaces the pager's scroller (private field mScroller) with one whose duration can be
     * scaled. Without it the pager keeps its own scroller and the factor has no effect.
     */
    private void setScroller() {
        try {
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            scroller = new ScrollerCustomDuration(getContext(), (Interpolator) interpolatorField.get(null));
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scrollerField.set(this, scroller);
        } catch (Exception e) {
            scroller = null;
            AQUtility.debug(e);
        }
    }

    /**
     * Starts moving pages; the first move comes after delayMs, the later ones every interval.
     */
    public void startAutoScroll(int delayMs) {
        autoScroll = true;
        sendScroll(delayMs);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setAutoScrollDurationFactor(double factor) {
        autoScrollFactor = factor;
    }

    public void setStopScrollWhenTouch(boolean stopScrollWhenTouch) {
        this.stopScrollWhenTouch = stopScrollWhenTouch;
    }

    public void setCycle(boolean cycle) {
        this.cycle = cycle;
    }

    private void sendScroll(long delay) {
        handler.removeMessages(MSG_SCROLL);
        handler.sendEmptyMessageDelayed(MSG_SCROLL, delay);
    }

    private void scrollOnce() {
        PagerAdapter adapter = getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        if (count <= 1) return;

        int next = getCurrentItem() + 1;
        if (next >= count) {
            if (!cycle) return;
            next = 0;
        }
        // Only the auto move is slowed down; swipes keep the normal duration.
        if (scroller != null) scroller.setScrollDurationFactor(autoScrollFactor);
        setCurrentItem(next, true);
        if (scroller != null) scroller.setScrollDurationFactor(1);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (stopScrollWhenTouch) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN && autoScroll) {
                stoppedByTouch = true;
                autoScroll = false;
                handler.removeMessages(MSG_SCROLL);
            } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && stoppedByTouch) {
                stoppedByTouch = false;
                autoScroll = true;
                sendScroll(interval);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeMessages(MSG_SCROLL);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoScroll) sendScroll(interval);
    }
}