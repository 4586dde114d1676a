/*
 * Runs the gender page of the profile survey. init highlights the gender stored in the profile,
 * where "M" in any case means male and any other non-empty value means female. A tap tells the
 * activity to update the birthday page's picture, stores "M" or "F", moves the pager on, moves the
 * circle highlight to the tapped choice, and sends an analytics event.
 */
package com.elvovia.sodacard.fragment;

import android.view.View;

import com.elvovia.data.Profile;
import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.activity.ProfileSurveyActivity;
import com.elvovia.util.TrackerUtil;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

public class ProfileSurveyChooseGenderFragment extends BaseFragment {

    private ProfileSurveyActivity surveyAct;

    @Override
    protected void init() {
        surveyAct = (ProfileSurveyActivity) act;

        aq.id(R.id.iv_profile_survey_1_male).clicked(this, "maleClicked");
        aq.id(R.id.iv_profile_survey_1_female).clicked(this, "femaleClicked");

        Profile profile = ProfileManager.getDefault().getProfile();
        if (profile.getGender() != null && !profile.getGender().isEmpty()) {
            if (profile.getGender().equalsIgnoreCase("M")) {
                aq.id(R.id.iv_profile_survey_1_male).background(R.drawable.shape_circle_trans_gray);
                // Background 0 removes the highlight from the other choice, so only one is ever
                // circled.
                aq.id(R.id.iv_profile_survey_1_female).background(0);
            } else {
                aq.id(R.id.iv_profile_survey_1_male).background(0);
                aq.id(R.id.iv_profile_survey_1_female).background(R.drawable.shape_circle_trans_gray);
            }
        }
    }

    public void maleClicked(View v) {
        AQUtility.debug("maleClicked");
        // The birthday page is updated before the page changes, so it already shows the matching
        // picture when it appears.
        surveyAct.updateProfileSurveyBirthdayFragment(true);
        surveyAct.setProfileGender("M");
        surveyAct.viewPagerNextPage();
        aq.id(R.id.iv_profile_survey_1_male).background(R.drawable.shape_circle_trans_gray);
        aq.id(R.id.iv_profile_survey_1_female).background(0);
        TrackerUtil.trackEvent(getString(R.string.event_category_data),
                getString(R.string.event_action_survey_gender),
                getString(R.string.male));
    }

    public void femaleClicked(View v) {
        AQUtility.debug("femaleClicked");
        // This mirrors maleClicked, but with false and "F".
        surveyAct.updateProfileSurveyBirthdayFragment(false);
        surveyAct.setProfileGender("F");
        surveyAct.viewPagerNextPage();
        aq.id(R.id.iv_profile_survey_1_male).background(0);
        aq.id(R.id.iv_profile_survey_1_female).background(R.drawable.shape_circle_trans_gray);
        TrackerUtil.trackEvent(getString(R.string.event_category_data),
                getString(R.string.event_action_survey_gender),
                getString(R.string.female));
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_profile_survey_2;
    }

}
