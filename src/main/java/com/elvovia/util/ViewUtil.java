/*
 * Switches a shared empty-state layout between a no-data and a no-connection message, styles the
 * Facebook login button, applies a font throughout a view tree, and animates views opening and
 * closing by changing their layout height on each frame. The empty-state helpers expect the view
 * to contain iv_empty_state, tv_empty_state1 and tv_empty_state2.
 */
package com.elvovia.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvovia.base.MainApplication;
import com.facebook.login.widget.LoginButton;
import com.soda.mobile.android.R;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class ViewUtil {

    /**
     * Shows the view with the no-data image and the no_results text and clears the second line;
     * the strings come from the application context, not the view's context.
     */
    public static void emptyViewChangeToNoData(View view){
        ImageView emptyStateImg = (ImageView) view.findViewById(R.id.iv_empty_state);
        TextView emptyStateTV1 = (TextView) view.findViewById(R.id.tv_empty_state1);
        TextView emptyStateTV2 = (TextView) view.findViewById(R.id.tv_empty_state2);

        emptyStateImg.setImageResource(R.drawable.no_data);
        emptyStateTV1.setText(MainApplication.getContext().getString(R.string.no_results));
        emptyStateTV2.setText("");
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the same layout as the no-data case but fills both text lines with the two
     * no-connection strings.
     */
    public static void emtpyViewChangeToNoConnection(View view){
        ImageView emptyStateImg = (ImageView) view.findViewById(R.id.iv_empty_state);
        TextView emptyStateTV1 = (TextView) view.findViewById(R.id.tv_empty_state1);
        TextView emptyStateTV2 = (TextView) view.findViewById(R.id.tv_empty_state2);

        emptyStateImg.setImageResource(R.drawable.no_connection);
        emptyStateTV1.setText(MainApplication.getContext().getString(R.string.no_connection1));
        emptyStateTV2.setText(MainApplication.getContext().getString(R.string.no_connection2));
        view.setVisibility(View.VISIBLE);
    }

    public static void emptyViewGone(View view){
        view.setVisibility(View.GONE);
    }

    /**
     * Requests four read permissions, enlarges the icon and sets padding from dimension resources;
     * the right padding is always 0.
     */
    public static void initFacebookButton(final Context context, LoginButton fbLoginButton) {
        fbLoginButton.setReadPermissions("public_profile", "user_birthday", "email", "user_friends");
        Drawable drawable = context.getResources().getDrawable(R.drawable.com_facebook_button_icon);
        // Bounds are 1.45 times the intrinsic size, so a 40 px icon is drawn at 58 px, and
        // setCompoundDrawables keeps these bounds.
        drawable.setBounds(0, 0, (int)(drawable.getIntrinsicWidth()*1.45F), (int)(drawable.getIntrinsicHeight()*1.45F));
        fbLoginButton.setCompoundDrawables(drawable, null, null, null);
        fbLoginButton.setCompoundDrawablePadding(context.getResources().
                getDimensionPixelSize(R.dimen.fb_margin_override_textpadding));
        fbLoginButton.setPadding(
                context.getResources().getDimensionPixelSize(R.dimen.fb_margin_override_lr),
                context.getResources().getDimensionPixelSize(R.dimen.fb_margin_override_top),
                0,
                context.getResources().getDimensionPixelSize(R.dimen.fb_margin_override_bottom));
    }

    /**
     * Walks the tree depth first: TextView and its subclasses get the font, other ViewGroups are
     * recursed into, and any other view is left as it is.
     */
    public static void changeFontInViewGroup(ViewGroup vg, String fontPath){
        for ( int i = 0; i < vg.getChildCount(); i++ ) {
            View v = vg.getChildAt(i);
            if ( TextView.class.isAssignableFrom(v.getClass()) )
                CalligraphyUtils.applyFontToTextView(v.getContext(), (TextView)v, fontPath);
            else if(ViewGroup.class.isAssignableFrom(v.getClass()))
                changeFontInViewGroup((ViewGroup)vg.getChildAt(i), fontPath);
        }
    }

    public static void expand(final View view) {
        // Measures at the parent's current width with unconstrained height to find the full height
        // the view needs, even while it is gone.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();

        // Starts the view at 1 px, so it grows from almost nothing once it is visible.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Scales the height by the animation fraction, then on the last frame switches to
                // WRAP_CONTENT so later content changes still resize the view.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Expansion speed of 1dp/ms
        a.setDuration((int)(targetHeight / view.getContext().getResources().getDisplayMetrics().density));
        // The duration equals the height in dp, so 300 px at density 2.0 runs for 150 ms.
        view.startAnimation(a);
    }

    public static void collapse(final View view) {
        // Uses the size from the last measure pass, so the view should already have been laid out.
        final int initialHeight = view.getMeasuredHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame hides the view instead of setting height 0, so the layout height
                // keeps its last shrunken value until expand resets it.
                if(interpolatedTime == 1){
                    view.setVisibility(View.GONE);
                }else{
                    // Shrinks linearly, so with 200 px and a fraction of 0.25 the height is 150
                    // px.
                    view.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse speed of 1dp/ms
        a.setDuration((int)(initialHeight / view.getContext().getResources().getDisplayMetrics().density));
        // The duration follows the same rule, so 200 px at density 2.0 collapses in 100 ms.
        view.startAnimation(a);
    }
}
