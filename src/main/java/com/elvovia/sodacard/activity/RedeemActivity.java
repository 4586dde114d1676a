/*
 * Shows proof of redemption for one reward: its name, restriction, code, creation date, status and
 * a place, with the brand logo spinning once it loads. The place comes from the redemption record
 * or, failing that, from one of the brand's stores chosen by the last known position. The back key
 * does nothing here, so sliding the exit button is the way out. That slide passes brand, reward
 * and the chosen place to RateRewardActivity and finishes this screen.
 */
package com.elvovia.sodacard.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;

import com.elvovia.base.data.Image;
import com.elvovia.data.Activity;
import com.elvovia.data.Brand;
import com.elvovia.data.Reward;
import com.elvovia.data.Store;
import com.elvovia.location.LocationManager;
import com.elvovia.sodacard.BaseActivity;
import com.elvovia.ui.SlideButton;
import com.elvovia.util.StringUtil;
import com.androidquery.util.AQUtility;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.soda.mobile.android.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class RedeemActivity extends BaseActivity {

    private CircleImageView imgLogo;
    private Brand brand;
    private Reward reward;
    private Activity activity;
    private SlideButton slideButton;
    private Animation rotateAnimation;
    private String error;
    /**
     * Starts empty, so the rating screen gets a blank location when no store can be picked.
     */
    private String strLocation = "";

    @Override
    protected void init(Bundle savedInstanceState) {
        Intent i = getIntent();

        brand = (Brand) i.getSerializableExtra("brand");
        reward = (Reward) i.getSerializableExtra("reward");
        // activity must be present whenever brand and reward are, because initView reads its code,
        // date and location without a null check.
        activity = (Activity) i.getSerializableExtra("activity");

        slideButton = (SlideButton) findViewById(R.id.sb_redeem_exit);
        slideButton.setSlideButtonListener(new SlideButton.SlideButtonListener() {
            @Override
            public void handleSlide() {
                RateRewardActivity.start(RedeemActivity.this, brand, reward, strLocation);
                finish();
            }
        });

        // Loaded before initView because the Glide callback there starts this animation.
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_image);

        initView();

        slideButton.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags fade the label; progress changes made in code leave it as it is.
                if (fromUser) {

                    // fade the exit label out as the slider moves
                    int maxValue = 100;
                    int progressValue = slideButton.getProgress();
                    float alphaProportion = (float) progressValue / maxValue;
                    int alphaLowerbound = 0;
                    int alphaUpperbound = 255;
                    // Alpha falls linearly from 255 at progress 0 to 0 at progress 100, taking 100
                    // as the full range; progress 50 gives 255 - 0.5 * 255 = 127.5, which the cast
                    // below turns into 127.
                    float alpha = alphaUpperbound - (alphaProportion * (alphaUpperbound - alphaLowerbound));

                    AQUtility.debug("Progress Value", progressValue);
                    AQUtility.debug("Alpha Value", alpha);

                    aq.id(R.id.tv_redeem_exit).getTextView().setTextColor(ColorStateList.valueOf(Color.WHITE).withAlpha((int) alpha));

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    @SuppressWarnings("unchecked")
    private void initView() {
        // Without brand or reward no field is filled in and no logo is loaded.
        if (brand == null || reward == null)
            return;

        aq.id(R.id.tv_redeem_name).text(reward.getName());
        aq.id(R.id.tv_redeem_restriction).text(reward.getRestriction());
        aq.id(R.id.tv_redeem_code).text(activity.getCode());
        aq.id(R.id.tv_redeem_time).text(StringUtil.dateToYearMonthDayDash(activity.getCreate()));
        aq.id(R.id.tv_redeem_status).text(getString(R.string.redeemed_status));

        // A location on the redemption record wins; otherwise a store is picked from the brand.
        if (activity.getLocation() == null) {
            Store closestStore = null;
            try {
                Location userLocation = LocationManager.getInstance().getLastLocation();
                if (userLocation != null) {
                    closestStore = brand.getClosestStore(userLocation.getLatitude(), userLocation.getLongitude());
                } else {
                    // With no location fix the first store is used; an empty store list throws
                    // here and lands in the catch.
                    closestStore = brand.getStores().get(0);
                }
            }catch (Exception e){
                AQUtility.debug("Redeem error", e);
                // Any failure, including one from getClosestStore, falls back to the first store,
                // or to none when the list is empty, which leaves the place label and strLocation
                // unchanged.
                closestStore = brand.getStores().isEmpty() ? null : brand.getStores().get(0);
            }

            if (closestStore != null) {
                aq.id(R.id.tv_redeem_place).text(closestStore.getLocation().getLine());
                strLocation = closestStore.getLocation().getLine();
            }
        } else {
            aq.id(R.id.tv_redeem_place).text(activity.getLocation().getLine());
            strLocation = activity.getLocation().getLine();
        }

        imgLogo = (CircleImageView) findViewById(R.id.iv_redeem_logo);
        imgLogo.setDrawingCacheEnabled(true);
        // When there is no logo image nothing is loaded, and the view keeps what the layout gives
        // it.
        Image logoImage = brand.getImage("logo");
        if (logoImage != null) {
            Glide.with(imgLogo.getContext()).load(logoImage.getUri()).fitCenter().into(new GlideDrawableImageViewTarget(imgLogo) {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                    super.onResourceReady(resource, animation);
                    // The spin starts only once the image has been set, so it never rotates an
                    // empty view.
                    imgLogo.startAnimation(rotateAnimation);
                }
            });
            
        }
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Restarts the spin on every focus change, whether focus was gained or lost.
        imgLogo.startAnimation(rotateAnimation);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the animation while paused; the next focus change starts it again.
        imgLogo.setAnimation(null);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_redeem;
    }
}
