/*
 * Lets the user pick a hangout region from the startup region list, and this page is also where
 * the survey can be completed. On init it loads the profile and region list, then shows the region
 * already saved in the profile's first regions entry. If a region is saved, it also reveals the
 * done button and marks the survey finished. locationClicked opens a single-choice dialog
 * preselected at the current index. OK shows the chosen name, passes its admin1 to the activity
 * through setProfileFave and reveals done, and doneClicked then hands over to the activity's
 * updateUser.
 */
package com.elvovia.sodacard.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;

import com.elvovia.data.Profile;
import com.elvovia.data.Region;
import com.elvovia.manager.ProfileManager;
import com.elvovia.manager.StartupManager;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.activity.ProfileSurveyActivity;
import com.elvovia.util.TrackerUtil;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

public class ProfileSurveyLocationHangoutFragment extends BaseFragment{
    private List<Region> regionList = new ArrayList<>();
    /**
     * Index of region within regionList: updateLocation derives it by counting, and OK in the
     * dialog overwrites it with the chosen index.
     */
    private int positionOfTheCurrentRegions = 0;
    /**
     * Index into the profile's regions read by this page: hangout uses 0, while the home and work
     * pages use 1 and 2.
     */
    private int LOCATON_POSITION = 0;

    private ProfileSurveyActivity surveyAct;
    private Profile profile;
    private Region region;
    @Override
    protected int getContainerView() {
        return R.layout.fragment_profile_survey_5;
    }

    @Override
    protected void init() {
        surveyAct = (ProfileSurveyActivity) act;

        aq.id(R.id.rl_profile_survey_location).clicked(this, "locationClicked");

        // The profile and region list must be loaded here, before updateLocation reads both.
        profile = ProfileManager.getDefault().getProfile();

        regionList = StartupManager.getDefault().getRegionList();

        aq.id(R.id.b_profile_suvey_done).clicked(this, "doneClicked");

        updateLocation();
    }

    private void updateLocation(){
        // Returns when no hangout region is stored, leaving region null and the counter at 0.
        if(profile.getRegions() == null || profile.getRegions().get(LOCATON_POSITION) == null){
            return;
        }
        for (Region reg : regionList) {
            // The counter is bumped before the test, so on a match it is one past the index, and
            // the subtraction below corrects it. For example, with list [A, B, C] and B saved, it
            // counts 1, 2, then 2 - 1 = 1.
            positionOfTheCurrentRegions++;
            if (reg.getAdmin1().equals(profile.getRegions().get(LOCATON_POSITION))) {
                region = reg;

                aq.id(R.id.tv_profile_survey_5_location).text(region.getName());
                aq.id(R.id.tv_profile_survey_3_location).text(region.getName());


                positionOfTheCurrentRegions = positionOfTheCurrentRegions - 1;
                // A saved hangout lets the user submit without opening the dialog.
                aq.id(R.id.b_profile_suvey_done).visible();

                surveyAct.setIsFinished(true);
                break;
            }
        }
    }

    /**
     * Set to the checked region when the dialog opens and then by a tap in the list, so OK applies
     * whatever this holds.
     */
    int position = 0;
    /**
     * Bound to the done button in init, which only becomes visible once a hangout region is known.
     */
    public void doneClicked(View view) {
        surveyAct.updateUser();
    }


    public void locationClicked(View view){
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(R.string.dialog_select_location);
        // Without a chosen region, the pending selection starts at 0.
        position = region != null ? positionOfTheCurrentRegions : 0;

        ArrayAdapter<Region> adapter = new ArrayAdapter<>(
                act,
                android.R.layout.select_dialog_singlechoice,
                regionList);
        builder.setSingleChoiceItems(adapter,
                positionOfTheCurrentRegions,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int po) {
                        position = po;
                    }
                });

        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // position holds the preselected index unless the user tapped another row, so OK
                // applies that value.
                aq.id(R.id.tv_profile_survey_5_location).text(regionList.get(position).getName());
                region = regionList.get(position);
                positionOfTheCurrentRegions = position;

                // Tracking failures are logged and swallowed, so the choice is still stored.
                try {
                    TrackerUtil.trackEvent(getString(R.string.event_category_data), getString(R.string.event_action_survey_hangout), regionList.get(position).getName());
                } catch (Exception e) {
                    AQUtility.debug(e);
                }

                // admin1 is the same key that updateLocation matches against the profile.
                surveyAct.setProfileFave(region.getAdmin1());

                aq.id(R.id.b_profile_suvey_done).visible();

                surveyAct.setIsFinished(true);
            }
        });

        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }
}
