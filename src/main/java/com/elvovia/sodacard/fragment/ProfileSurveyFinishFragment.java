/*
 * Shows the closing page of the profile survey. init hides tb_profile_survey, sets the thank-you
 * text and a close label on the button, and picks the logo from the stored gender with the same
 * "M" rule as the other survey pages. The button finishes ProfileSurveyActivity.
 */
package com.elvovia.sodacard.fragment;

import android.view.View;

import com.elvovia.data.Profile;
import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.activity.ProfileSurveyActivity;
import com.soda.mobile.android.R;

public class ProfileSurveyFinishFragment extends BaseFragment {

    private ProfileSurveyActivity surveyAct;

    @Override
    protected void init() {
        aq.id(R.id.tb_profile_survey).gone();
        surveyAct = (ProfileSurveyActivity) act;
        aq.id(R.id.tv_profile_suvey_desc).text(getString(R.string.profile_survey_thank_you));
        aq.id(R.id.b_profile_suvey).getButton().setText(getString(R.string.close));
        aq.id(R.id.b_profile_suvey).clicked(this, "finishClicked");

        Profile profile = ProfileManager.getDefault().getProfile();
        // A null or empty gender leaves the layout's default logo.
        if (profile.getGender() != null && !profile.getGender().isEmpty()) {
            if (profile.getGender().equalsIgnoreCase("M")) {
                updateGenderImage(true);
            } else {
                updateGenderImage(false);
            }
        }
    }

    public void finishClicked(View v) {
        surveyAct.finish();
    }

    public void updateGenderImage(boolean male) {
        // true shows profile_survey_6_1, and false shows profile_survey_6_2.
        aq.id(R.id.iv_profile_suvey_logo).image(male ? R.drawable.profile_survey_6_1 : R.drawable.profile_survey_6_2);
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_profile_survey_1;
    }

}
