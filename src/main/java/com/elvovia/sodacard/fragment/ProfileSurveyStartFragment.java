/*
 * Shows the survey's intro page with a toolbar whose up arrow acts as back. The start button moves
 * the activity's pager to the next page, shows the page indicator and records the current date as
 * the last survey time in ProfileManager.
 */
package com.elvovia.sodacard.fragment;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.BaseActivity;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.activity.ProfileSurveyActivity;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.Date;

public class ProfileSurveyStartFragment extends BaseFragment {
    private Toolbar toolbar;
    private ProfileSurveyActivity surveyAct;

    public static ProfileSurveyStartFragment newInstance(boolean finish) {
        ProfileSurveyStartFragment fragment = new ProfileSurveyStartFragment();
        Bundle args = new Bundle();
        args.putBoolean("finish", finish);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_profile_survey_1;
    }

    @Override
    protected void init() {
        // setSupportActionBar must run before getSupportActionBar is used for the up arrow.
        // setHasOptionsMenu lets onOptionsItemSelected receive that arrow.
        toolbar = (Toolbar) aq.id(R.id.tb_profile_survey).getView();
        toolbar.setTitle(getString(R.string.back));
        act.setSupportActionBar(toolbar);
        surveyAct = (ProfileSurveyActivity) act;
        act.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setHasOptionsMenu(true);

        aq.id(R.id.iv_profile_suvey_logo).background(R.drawable.profile_survey_1);
        aq.id(R.id.b_profile_suvey).clicked(this, "startClicked");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            // The toolbar's up arrow behaves exactly like the back key.
            case android.R.id.home:
                act.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void startClicked(View v){
        AQUtility.debug("startClicked");
        surveyAct.viewPagerNextPage();
        surveyAct.showIndicator();

        // The survey time is stamped when the user starts, not when answers are submitted.
        ProfileManager.getDefault().setLastSurvey(new Date());
    }
}
