// Stand-in for android-viewbadger's BadgeView: a small count badge shown over a corner of its target view.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Draws a red rounded badge, hidden until show, and wraps the target in a frame with it; only
 * top-right is accepted, other positions throw, unlike viewbadger, which also offers the other
 * corners and centre.
 */
public class BadgeView extends TextView {

    public static final int POSITION_TOP_RIGHT = 2;

    public BadgeView(Context context, View target) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        float[] radii = new float[8];
        Arrays.fill(radii, 8 * density);
        ShapeDrawable background = new ShapeDrawable(new RoundRectShape(radii, null, null));
        background.getPaint().setColor(Color.RED);
        setBackground(background);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        setPadding((int) (5 * density), 0, (int) (5 * density), 0);
        setVisibility(View.GONE);
        setBadgePosition(POSITION_TOP_RIGHT);
        attachTo(target);
    }

    /** Puts the target and the badge together into a frame that takes the target's place. */
    private void attachTo(View target) {
        if (!(target.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) target.getParent();
        ViewGroup.LayoutParams params = target.getLayoutParams();
        int index = parent.indexOfChild(target);
        parent.removeView(target);
        FrameLayout frame = new FrameLayout(getContext());
        parent.addView(frame, index, params);
        frame.addView(target, new FrameLayout.LayoutParams(params.width, params.height));
        frame.addView(this);
    }

    public void setBadgePosition(int position) {
        if (position != POSITION_TOP_RIGHT) {
            throw new IllegalArgumentException("Unsupported badge position " + position);
        }
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }
}
