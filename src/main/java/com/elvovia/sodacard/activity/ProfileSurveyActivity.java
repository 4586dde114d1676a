/*
 * Runs a seven-page profile survey in a pager the user cannot swipe. Pages move only through
 * viewPagerNextPage, showNextPageWithDelay or a tap on one of five numbered indicators.
 * onPageSelected records the furthest page reached in stopAt, and stopAt limits which indicator
 * taps are allowed. Gender and birthday answers go onto the Profile fetched from ProfileManager,
 * while the three region answers are held in fields. updateUser sends all of them, refreshes the
 * profile and, on success, moves on to the last page and marks the user as surveyed.
 */
package com.elvovia.sodacard.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvovia.data.Profile;
import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.BaseActivity;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.sodacard.fragment.ProfileSurveyBirthdayFragment;
import com.elvovia.sodacard.fragment.ProfileSurveyChooseGenderFragment;
import com.elvovia.sodacard.fragment.ProfileSurveyFinishFragment;
import com.elvovia.sodacard.fragment.ProfileSurveyLocationHangoutFragment;
import com.elvovia.sodacard.fragment.ProfileSurveyLocationHomeFragment;
import com.elvovia.sodacard.fragment.ProfileSurveyLocationWorkFragment;
import com.elvovia.sodacard.fragment.ProfileSurveyStartFragment;
import com.elvovia.ui.CustomViewPager;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ProfileSurveyActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    private PageAdapter pageAdapter;
    private CustomViewPager viewPager;
    private ProgressBar progressBar;

    /**
     * Holds the same fragment instances the adapter hands out, so
     * updateProfileSurveyBirthdayFragment can reach the birthday page at index 2 and the finish
     * page at index 6 directly.
     */
    private List<BaseFragment> fragmentList = new ArrayList<>();
    /**
     * While false, indicator taps cannot jump past stopAt; it is changed only through
     * setIsFinished.
     */
    private boolean isFinished = false;
    /**
     * Index of the furthest page selected so far. It starts at 1, so indicator 1 is reachable
     * before any page change.
     */
    private int stopAt = 1;

    public static int NEXT_PAGE_DELAY = 1000;

    private Profile profile;
    private ProgressDialog pDialog;

    /**
     * Region answers are kept apart from the profile until updateUser joins them in the order
     * fave, home, work.
     */
    private String strFave;
    private String strHome;
    private String strWork;

    @Override
    protected int getLayout() {
        return R.layout.activity_profile_survey;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        viewPager = (CustomViewPager) findViewById(R.id.vp_profile_survey);
        progressBar = ((ProgressBar) aq.id(R.id.pb_profile_survey).getView());
        viewPager.setPagingEnabled(true);

        fragmentList.addAll(getFragmentList());

        pageAdapter = new PageAdapter(getSupportFragmentManager(), fragmentList);
        viewPager.setAdapter(pageAdapter);
        viewPager.setPagingEnabled(false); // Disable scroll to control the Viewpager
        viewPager.addOnPageChangeListener(this);
        // The limit equals the page count, seven, so every survey page stays alive and the
        // instances in fragmentList remain the ones on screen.
        viewPager.setOffscreenPageLimit(getFragmentList().size());
        viewPager.setScrollDurationFactor(7);

        // All five indicators share one handler, which reads the target page from the tapped
        // view's text.
        aq.id(R.id.tv_profile_survey_indicator_1).clicked(this, "indicatorClicked");
        aq.id(R.id.tv_profile_survey_indicator_2).clicked(this, "indicatorClicked");
        aq.id(R.id.tv_profile_survey_indicator_3).clicked(this, "indicatorClicked");
        aq.id(R.id.tv_profile_survey_indicator_4).clicked(this, "indicatorClicked");
        aq.id(R.id.tv_profile_survey_indicator_5).clicked(this, "indicatorClicked");


        // The indicator bar starts hidden; showIndicator reveals it, and reaching page 6 hides it
        // again.
        aq.id(R.id.inc_profile_survey).gone();

        profile = ProfileManager.getDefault().getProfile();

        // Regions are read by position when present: index 0 is the favourite, 1 is home and 2 is
        // work, matching the order updateUser sends them in. A list with fewer than three entries
        // throws here.
        if (profile.getRegions() != null) {
            strFave = profile.getRegions().get(0);
            strHome = profile.getRegions().get(1);
            strWork = profile.getRegions().get(2);

        }

    }

    /**
     * Page order matters. Indices 2 and 6 are cast to the birthday and finish fragments in
     * updateProfileSurveyBirthdayFragment, and indices 1 to 6 drive the indicator states in
     * changeIndicatorView.
     */
    private List<BaseFragment> getFragmentList() {
        List<BaseFragment> list = new ArrayList<>();
        list.add(new ProfileSurveyStartFragment());
        list.add(new ProfileSurveyChooseGenderFragment());
        list.add(new ProfileSurveyBirthdayFragment());
        list.add(new ProfileSurveyLocationHomeFragment());
        list.add(new ProfileSurveyLocationWorkFragment());
        list.add(new ProfileSurveyLocationHangoutFragment());
        list.add(new ProfileSurveyFinishFragment());
        return list;
    }

    /**
     * Repaints the indicator on every scroll frame using the page at the left edge, so it updates
     * while a smooth scroll is still moving.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        changeIndicatorView(position);

    }

    @Override
    public void onPageSelected(int position) {
        // stopAt only ever rises here, so going back to an earlier page keeps later pages unlocked
        // for indicator taps; only setStopAt can lower it.
        if (position >= stopAt) stopAt = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * getItem returns the prebuilt instances instead of creating new ones, so the objects in
     * fragmentList are the ones shown.
     */
    private class PageAdapter extends FragmentStatePagerAdapter {

        List<BaseFragment> fragments;

        public PageAdapter(FragmentManager fm, List<BaseFragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * For pages 1 to 5, indicators 1 through the page number turn orange with black text and the
     * rest gray with white text, and progress is (page - 1) * 25, so page 3 gives 50. Page 6, the
     * finish page, hides the bar, and page 0 leaves it untouched.
     */
    private void changeIndicatorView(int page) {
        switch (page) {
            case 1:
                progressBar.setProgress(0);
                aq.id(R.id.tv_profile_survey_indicator_1).background(R.drawable.shape_circle_orange);
                aq.id(R.id.tv_profile_survey_indicator_2).background(R.drawable.shape_circle_gray);
                aq.id(R.id.tv_profile_survey_indicator_3).background(R.drawable.shape_circle_gray);
                aq.id(R.id.tv_profile_survey_indicator_4).background(R.drawable.shape_circle_gray);
                aq.id(R.id.tv_profile_survey_indicator_5).background(R.drawable.shape_circle_gray);

                aq.id(R.id.tv_profile_survey_indicator_1).getTextView().setTextColor(Color.BLACK);
                aq.id(R.id.tv_profile_survey_indicator_2).getTextView().setTextColor(Color.WHITE);
                aq.id(R.id.tv_profile_survey_indicator_3).getTextView().setTextColor(Color.WHITE);
                aq.id(R.id.tv_profile_survey_indicator_4).getTextView().setTextColor(Color.WHITE);
                aq.id(R.id.tv_profile_survey_indicator_5).getTextView().setTextColor(Color.WHITE);
                break;
            case 2:
                progressBar.setProgress(25);
                aq.id(R.id.tv_profile_survey_indicator_1).background(R.drawable.shape_circle_orange);
                aq.id(R.id.tv_profile_survey_indicator_2).background(R.drawable.shape_circle_orange);
                aq.id(R.id.tv_profile_survey_indicator_3).background(R.drawable.shape_circle_gray);
                aq.id(R.id.tv_profile_survey_indicator_4).background(R.drawable.shape_circle_gray);
                aq.id(R.id.tv_profile_survey_indicator_5).background(R.drawable.shape_circle_gray);

                aq.id(R.id.tv_profile_survey_indicator_1).getTextView().setTextColor(Color.BLACK);
                aq.id(R.id.tv_profile_survey_indicator_2).getTextView().setTextColor(Color.BLACK);
                aq.id(R.id.tv_profile_survey_indicator_3).getTextView().setTextColor(Color.WHITE);
                aq.id(R.id.tv_profile_survey_indicator_4).getTextView().setTextColor(Color.WHITE);
                aq.id(R.id.tv_profile_survey_indicator_5).getTextView().setTextColor(Color.WHITE);
                break;
            case 3:
                progressBar.setProgress(50);
                aq.id(R.id.tv_profile_survey_indicator_1).background(R.drawable.shape_circle_orange);
                aq.id(R.id.tv_profile_survey_indicator_2).background(R.drawable.shape_circle_orange);
                aq.id(R.id.tv_profile_survey_indicator_3).background(R.drawable.shape_circle_orange);
                aq.id(R.id.tv_profile_survey_indicator_4).background(R.drawable.shape_circle_gray);
                aq.id(R.id.tv_profile_survey_indicator_5).background(R.drawable.shape_circle_gray);

                aq.id(R.id.tv_profile_survey_indicator_1).getTextView().setTextColor(Color.BLACK);
                aq.id(R.id.tv_profile_survey_indicator_2).getTextView().setTextColor(Color.BLACK);
                aq.id(R.id.tv_profile_survey_indicator_3).getTextView().setTextColor(Color.BLACK);
                aq.id(R.id.tv_profile_survey_indicator_4).getTextView().setTextColor(Color.WHITE);
                aq.id(R.id.tv_profile_survey_indicator_5).getTextView().setTextColor(Color.WHITE);
                break;
            case 4:
                progressBar.setProgress(75);
                aq.id(R.id.tv_profile_survey_indicator_1).background(R.drawable.shape_circle_orange);
                aq.id(R.id.tv_profile_survey_indicator_2).background(R.drawable.shape_circle_orange);
                aq.id(R.id.tv_profile_survey_indicator_3).background(R.drawable.shape_circle_orange);
                aq.id(R.id.tv_profile_survey_indicator_4).background(R.drawable.shape_circle_orange);
                aq.id(R.id.tv_profile_survey_indicator_5).background(R.drawable.shape_circle_gray);

                aq.id(R.id.tv_profile_survey_indicator_1).getTextView().setTextColor(Color.BLACK);
                aq.id(R.id.tv_profile_survey_indicator_2).getTextView().setTextColor(Color.BLACK);
                aq.id(R.id.tv_profile_survey_indicator_3).getTextView().setTextColor(Color.BLACK);
                aq.id(R.id.tv_profile_survey_indicator_4).getTextView().setTextColor(Color.BLACK);
                aq.id(R.id.tv_profile_survey_indicator_5).getTextView().setTextColor(Color.WHITE);
                break;
            case 5:
                progressBar.setProgress(100);
                aq.id(R.id.tv_profile_survey_indicator_1).background(R.drawable.shape_circle_orange);
                aq.id(R.id.tv_profile_survey_indicator_2).background(R.drawable.shape_circle_orange);
                aq.id(R.id.tv_profile_survey_indicator_3).background(R.drawable.shape_circle_orange);
                aq.id(R.id.tv_profile_survey_indicator_4).background(R.drawable.shape_circle_orange);
                aq.id(R.id.tv_profile_survey_indicator_5).background(R.drawable.shape_circle_orange);

                aq.id(R.id.tv_profile_survey_indicator_1).getTextView().setTextColor(Color.BLACK);
                aq.id(R.id.tv_profile_survey_indicator_2).getTextView().setTextColor(Color.BLACK);
                aq.id(R.id.tv_profile_survey_indicator_3).getTextView().setTextColor(Color.BLACK);
                aq.id(R.id.tv_profile_survey_indicator_4).getTextView().setTextColor(Color.BLACK);
                aq.id(R.id.tv_profile_survey_indicator_5).getTextView().setTextColor(Color.BLACK);
                break;
            case 6:
                hideIndicator();
                break;
        }
    }

    /**
     * The label must be a plain integer, which is used directly as the page index. A tap is
     * ignored if it points past the last page (6), or past stopAt until setIsFinished(true). For
     * example, with stopAt 3, tapping 4 does nothing.
     */
    public void indicatorClicked(View view) {
        TextView textView = (TextView) view;
        int index = Integer.parseInt(textView.getText().toString());

        if (index > (pageAdapter.getCount() - 1)) {
            return;
        } else if (!isFinished && index > stopAt) {
            return;
        }

        viewPager.setCurrentItem(index, true);
    }

    public void setIsFinished(boolean isFinished) {
        this.isFinished = isFinished;
    }

    public void viewPagerNextPage() {
        // Advances one page from the current one; it runs both after the delay in
        // showNextPageWithDelay and after a successful updateUser refresh.
        if (viewPager.getCurrentItem() < pageAdapter.getCount()) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }
    }

    public void showIndicator() {
        aq.id(R.id.inc_profile_survey).visible();
    }

    public void hideIndicator() {
        aq.id(R.id.inc_profile_survey).gone();
    }

    @Override
    public void onBackPressed() {
        // On any page before the finish page (index 6), back asks for confirmation: OK closes the
        // activity and Cancel stays. On the finish page, back behaves normally.
        if (viewPager.getCurrentItem() < pageAdapter.getCount() - 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.attention));
            builder.setMessage(getResources().getString(R.string.profile_survey_exit_survey));
            builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.show();
        } else {
            super.onBackPressed();
        }
    }

    public void setStopAt(int stopAt) {
        this.stopAt = stopAt;
    }

    public void updateProfileSurveyBirthdayFragment(boolean isUpdate) {
        // The fixed indices rely on the order in getFragmentList; moving either page makes these
        // casts throw.
        ProfileSurveyBirthdayFragment fragment = ((ProfileSurveyBirthdayFragment) fragmentList.get(2));
        ProfileSurveyFinishFragment finishFragment = ((ProfileSurveyFinishFragment) fragmentList.get(6));

        fragment.updateGenderImage(isUpdate);
        finishFragment.updateGenderImage(isUpdate);
    }

    /**
     * Advances one page after the delay, on the main thread (the pager is a view).
     */
    public void showNextPageWithDelay(final int msDelay) {
        AQUtility.debug("next page");
        AQUtility.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewPagerNextPage();
            }
        }, msDelay);
    }



    public void setProfileGender(String gender) {
        // Writes to the Profile fetched in init, which is where updateUser reads gender and
        // birthdate back from.
        profile.setGender(gender);
    }

    public void setProfileBirthday(Date date) {
        profile.setBirthdate(date);
    }

    public void setProfileHome(String str) {
        // Home, work and favourite answers stay in fields and reach the server only through
        // updateUser.
        strHome = str;
    }

    public void setProfileWork(String str) {
        strWork = str;
    }

    public void setProfileFave(String str) {
        strFave = str;
    }

    public void updateUser() {
        String url = URLRecords.addUrlLocale(SECURE + URLRecords.PROFILE_EDIT_URL);
        Map<String, Object> params = new HashMap<>();

        // The dialog is kept in a field so the asynchronous callback below can dismiss it on both
        // success and failure.
        pDialog = getProgressDialog(getString(R.string.prompt_updating_profile));

        pDialog.show();

        try {
            // Sent as epoch milliseconds. When no birthdate is set, the NullPointerException is
            // caught and the key is left out.
            params.put("birthdate", profile.getBirthdate().getTime());
        } catch (NullPointerException n) {
            AQUtility.debug(n);
        }

        try {
            // HashMap accepts null values, so an unset gender still lands in the map under this
            // key.
            params.put("gender", profile.getGender());
        } catch (Exception e) {
            AQUtility.debug(e);
        }

        // Missing regions become empty strings so the joined value always has three
        // comma-separated slots. For example, fave "A", home unset and work "C" give "A,,C".
        strFave = strFave == null ? "" : strFave;
        strHome = strHome == null ? "" : strHome;
        strWork = strWork == null ? "" : strWork;
        params.put("regions", strFave + "," + strHome + "," + strWork);

        AQUtility.debug("Profile params", params.toString());

        aq.auth(ah).ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                AQUtility.debug("User update cb", object);
                // A response body means success. The profile is refreshed first, and only then is
                // the finish page shown and the user marked as surveyed. On failure, the progress
                // dialog is dismissed and a toast with the error is shown.
                if (object != null) {
                    ProfileManager.getDefault().refresh(new ProfileManager.ProfileListner() {
                        @Override
                        public void profileCallback(Profile profile) {
                            hideIndicator();
                            pDialog.dismiss();
                            viewPagerNextPage();
                            ProfileManager.getDefault().setIsSurveyed(true);
                        }
                    });
                } else {
                    pDialog.dismiss();
                    showToast(status.getError());
                }
            }
        });
    }
}
