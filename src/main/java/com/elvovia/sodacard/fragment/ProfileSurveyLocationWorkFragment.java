/*
 * Asks where the user works, on the same survey_4 layout as the home page, with its own title,
 * text and image. On load it looks up the profile's third regions entry in the startup region list
 * by admin1 and shows that region's name. Picking a region and pressing OK in the dialog shows it,
 * stores its admin1 via setProfileWork and has the activity turn to the next page after
 * NEXT_PAGE_DELAY. Cancel just dismisses the dialog and keeps the current selection.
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

public class ProfileSurveyLocationWorkFragment extends BaseFragment{

    private List<Region> regionList = new ArrayList<>();
    private int positionOfTheCurrentRegions = 0;
    /**
     * Reads entry 2 of the profile's regions: 0 is hangout and 1 is home.
     */
    private int LOCATON_POSITION = 2;

    private ProfileSurveyActivity surveyAct;
    private Profile profile;
    private Region region;
    @Override
    protected int getContainerView() {
        return R.layout.fragment_profile_survey_4;
    }

    @Override
    protected void init() {
        surveyAct = ( ProfileSurveyActivity ) act;

        // The layout is shared with the home page, so the texts and image are set here.
        aq.id(R.id.tv_profile_survey_3_title).text(getString(R.string.profile_survey_where_do_you_work));
        aq.id(R.id.tv_profile_survey_3_desc).text(getString(R.string.profile_survey_why_not_breaks_at_work_with_an_offer));
        aq.id(R.id.iv_profile_survey_3_logo).image(R.drawable.profile_survey_5_1);

        aq.id(R.id.rl_profile_survey_location).clicked(this, "locationClicked");
        profile = ProfileManager.getDefault().getProfile();

        regionList = StartupManager.getDefault().getRegionList();


        updateLocation();
    }

    private void updateLocation(){
        // Returns when no work region is stored, so nothing is preselected.
        if(profile.getRegions() == null || profile.getRegions().get(LOCATON_POSITION) == null){
            return;
        }
        for (Region reg : regionList) {
            // Counts before comparing, so the matched index is the count minus one. For example, a
            // match on the third region counts 3 and stores 2. With no match, the count ends at
            // the list size.
            positionOfTheCurrentRegions++;
            if (reg.getAdmin1().equals(profile.getRegions().get(LOCATON_POSITION))) {
                region = reg;
                aq.id(R.id.tv_profile_survey_3_location).text(region.getName());

                positionOfTheCurrentRegions = positionOfTheCurrentRegions - 1;
                break;
            }
        }
    }

    /**
     * Set to the checked index when the dialog opens and by a tap in the list, so OK applies
     * whatever this holds.
     */
    int position = 0;
    public void locationClicked(View view){
        // Keeps the pending index inside the list: a count equal to the size, from a failed
        // lookup, becomes 0.
        position = positionOfTheCurrentRegions < regionList.size() ? positionOfTheCurrentRegions : 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(R.string.dialog_select_location);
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
                // Applies position, which is set from the preselection or from the last tapped
                // row.
                aq.id(R.id.tv_profile_survey_3_location).text(regionList.get(position).getName());
                region = regionList.get(position);
                positionOfTheCurrentRegions = position;
                // A tracking error is only logged and does not stop the answer being stored.
                try {
                    TrackerUtil.trackEvent(getString(R.string.event_category_data), getString(R.string.event_action_survey_work), regionList.get(position).getName());
                } catch (Exception e) {
                    AQUtility.debug(e);
                }

                // Stores admin1, the same key updateLocation compares against the profile.
                surveyAct.setProfileWork(region.getAdmin1());

                surveyAct.showNextPageWithDelay(ProfileSurveyActivity.NEXT_PAGE_DELAY);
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
