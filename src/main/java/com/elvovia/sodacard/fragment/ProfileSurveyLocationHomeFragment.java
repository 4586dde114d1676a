/*
 * Asks where the user lives, reusing the survey_4 layout, which init retitles and gives its own
 * image. On load it shows the home region saved in the profile's second regions entry, found by
 * matching admin1 values against the startup region list. In the location dialog, OK shows the new
 * name, passes its admin1 to the activity via setProfileHome and asks the activity to turn the
 * page after NEXT_PAGE_DELAY. Unlike the hangout page, it touches neither a done button nor the
 * finished flag.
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

public class ProfileSurveyLocationHomeFragment extends BaseFragment{

    private List<Region> regionList = new ArrayList<>();
    private int positionOfTheCurrentRegions = 0;
    /**
     * Reads entry 1 of the profile's regions: 0 is hangout and 2 is work.
     */
    private int LOCATON_POSITION = 1;

    private ProfileSurveyActivity surveyAct;
    private Profile profile;
    private Region region;
    @Override
    protected int getContainerView() {
        return R.layout.fragment_profile_survey_4;
    }

    @Override
    protected void init() {
        surveyAct = (ProfileSurveyActivity) act;

        // The work page shares this layout, so the title, description and image are set in code.
        aq.id(R.id.tv_profile_survey_3_title).text(getString(R.string.profile_survey_where_do_you_live));
        aq.id(R.id.tv_profile_survey_3_desc).text(getString(R.string.profile_survey_we_will_look_for_special_offers_nearby));
        aq.id(R.id.iv_profile_survey_3_logo).image(R.drawable.profile_survey_4_1);

        aq.id(R.id.rl_profile_survey_location).clicked(this, "locationClicked");
        profile = ProfileManager.getDefault().getProfile();

        regionList = StartupManager.getDefault().getRegionList();


        updateLocation();
    }

    private void updateLocation(){
        // Returns when no home region is stored, leaving region null and the counter at 0.
        if(profile.getRegions() == null || profile.getRegions().get(LOCATON_POSITION) == null){
            return;
        }
        for (Region reg : regionList) {
            // The counter runs one ahead until a match, then drops by one to give the index. If
            // nothing matches, it ends equal to regionList.size().
            positionOfTheCurrentRegions++;
            if (reg.getAdmin1().equals(profile.getRegions().get(LOCATON_POSITION))) {
                region = reg;
                aq.id(R.id.tv_profile_survey_3_location).text(region.getName());

                positionOfTheCurrentRegions = positionOfTheCurrentRegions -1;
                break;
            }
        }
    }

    /**
     * Set by a tap in the list and reset to the checked region when the dialog opens, so OK
     * applies whatever this holds.
     */
    int position = 0;

    public void locationClicked(View view){
        // When updateLocation found no match, the counter equals the list size and the selection
        // falls back to 0. An empty list also gives 0.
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
                // Uses position, which is the preselected index unless a row was tapped.
                aq.id(R.id.tv_profile_survey_3_location).text(regionList.get(position).getName());
                region = regionList.get(position);
                positionOfTheCurrentRegions = position;
                // A tracking error is only logged, so saving and paging still happen.
                try {
                    TrackerUtil.trackEvent(getString(R.string.event_category_data), getString(R.string.event_action_survey_home), regionList.get(position).getName());
                } catch (Exception e) {
                    AQUtility.debug(e);
                }

                surveyAct.setProfileHome(region.getAdmin1());

                // Moving on is delayed rather than immediate.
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
