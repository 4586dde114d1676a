/*
 * Lets a user join a brand's membership in order to claim a free reward. The brand comes from the
 * intent, and the reward id comes from a campaign or reward extra. A passed reward is shown at
 * once; otherwise it is fetched by id. Joining posts a "join" activity with the marketing checkbox
 * value, puts the returned membership first in the cached profile, and refreshes the profile.
 * Brand detail then opens with the membership found for the brand, and this screen finishes.
 */
package com.elvovia.sodacard.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;
import com.elvovia.data.Brand;
import com.elvovia.data.Campaign;
import com.elvovia.data.Membership;
import com.elvovia.data.Profile;
import com.elvovia.data.Reward;
import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.BaseActivity;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.util.AlertUtil;
import com.elvovia.util.TrackerUtil;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ClaimGiftActivity extends BaseActivity {

    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    private Brand brand;
    private long rewardId = 0;
    private ProgressDialog pDialog;

    @Override
    protected int getLayout() {
        return R.layout.activity_claim;
    }

    @Override
    protected void init(Bundle savedInstanceState) {

        Bundle b = getIntent().getExtras();
        // The brand extra is required, since the following lines call brand methods without a null
        // check.
        brand = (Brand) b.getSerializable("brand");

        Campaign campaign = (Campaign) getIntent().getExtras().getSerializable("campaign");
        Reward reward = (Reward) getIntent().getExtras().getSerializable("reward");
        setPageName(getString(R.string.page_name_join_membership) + " " + brand.getName());

        // The reward is checked second, so its id wins when both extras are present; with neither,
        // rewardId stays 0.
        if (campaign != null)
            rewardId = campaign.getRewardId();
        if (reward != null)
            rewardId = reward.getId();

        appBarLayout = (AppBarLayout) findViewById(R.id.ab_claim_now);
        toolbar = (Toolbar) findViewById(R.id.tb_claim_now);
        // Used only for the join request; the reward fetch shows the pb_claim progress bar
        // instead.
        pDialog = getProgressDialog(getString(R.string.prompt_request_to_join));

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(brand.getName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The static free-reward layout is set first, and the reward-specific title and image are
        // filled in afterwards, either directly or after the fetch.
        initView();
        if (reward != null) {
            initView(reward);
        } else {
            ajaxReward();
        }
    }

    public void initView() {
        aq.id(R.id.view_detail_rewards_connector).visibility(View.GONE);
        aq.id(R.id.iv_detail_rewards_item_free).visibility(View.VISIBLE);
        aq.id(R.id.iv_detail_rewards_item_free).image(R.drawable.rewards_free_ic);
        aq.id(R.id.tv_detail_rewards_item_points1).visibility(View.GONE);
        aq.id(R.id.tv_detail_rewards_item_points2).text(getString(R.string.reward_cost_free));
        aq.id(R.id.tv_claim_now_privacy).clicked(this, "privacyClicked");
        aq.id(R.id.ll_claim_btn).clicked(this, "joinClicked");
        aq.id(R.id.tv_claim_now_lbl).text(getString(R.string.latest_offers_1) + " " +brand.getName() + " " + getString(R.string.latest_offers_2));

    }

    private void initView(Reward reward) {
        aq.id(R.id.tv_detail_rewards_title).text(reward.getName());

        // When the reward has no "default" image, the brand's "landscape" image is used.
        Image image = brand.getImage("landscape");
        Image itemImage = reward.getImage("default");
        if (itemImage == null)
            itemImage = image;
        aq.id(R.id.iv_detail_rewards_item_product).glide(itemImage);
        // Hides the progress bar once a reward is shown; this also runs when the reward came from
        // the intent and no fetch happened.
        aq.id(R.id.pb_claim).gone();
    }

    public void joinClicked(View v){
        AQUtility.debug("join clicked");
        ajaxJoin();
    }

    public void privacyClicked(View v){
        TrackerUtil.trackEvent(getString(R.string.event_category_join), getString(R.string.event_action_policy), "");
        String policy = brand.getPrivacy();
        AlertUtil.showAlert(this, getString(R.string.privacy_policy), policy);
    }

    private void ajaxReward(){

        String url = URLRecords.addUrlLocale(SECURE + URLRecords.REWARD_DETAIL_URL(rewardId));
        aq.auth(ah).progress(R.id.pb_claim).ajax(url, JSONObject.class, -1L, new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status){
                AQUtility.debug("Reward detail cb", json);
                Image image = brand.getImage("landscape");
                if(json != null){
                    JSONObject Jreward = json.optJSONObject("data");
                    Reward reward = new Reward(Jreward);
                    initView(reward);
                }
                else{
                    // On failure, the brand name and image stand in for the reward title and
                    // picture.
                    aq.id(R.id.tv_detail_rewards_title).text(brand.getName());
                    aq.id(R.id.iv_detail_rewards_item_product).glide(image);
                    showToast(status.getError());
                }
            }
        });
    }

    private void ajaxJoin(){
        String url = URLRecords.addUrlLocale(SECURE + URLRecords.ACTIVITY_URL);
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("brandId", brand.getId());
        p.put("type", "join");
        // The marketing flag is read from the checkbox at the moment join is tapped.
        p.put("marketing", aq.id(R.id.cb_claim_now).isChecked());
        // The dialog is shown here and dismissed on each path: at once on failure, or after the
        // profile refresh on success.
        pDialog.show();
        aq.auth(ah).ajax(url, p, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                AQUtility.debug("Join cb", json);
                if (json != null) {
                    JSONObject jMember = json.optJSONObject("membership");
                    Membership member = Data.transform(Membership.class, jMember);
                    AQUtility.debug(member);
                    ProfileManager profileManager = ProfileManager.getDefault();
                    // The new membership is put at the front of the cached profile list before the
                    // refresh is requested.
                    profileManager.getProfile().getMemberships().add(0, member);
                    profileManager.refresh(new ProfileManager.ProfileListner() {
                        @Override
                        public void profileCallback(Profile profile) {
                            final Membership membership;
                            AQUtility.debug("Join cb", profile);
                            // Looks the membership up again by brand id in the refreshed profile;
                            // if it is not found, an error toast appears instead of navigation.
                            membership = profile.getMembership(brand.getId());
                            pDialog.dismiss();
                            if (membership != null) {
                                proceedToBrandDetailView(brand, membership);
                            } else {
                                showToast(getString(R.string.prompted_something_wrong));
                            }

                            // The store name is only a tracking label; any exception while finding
                            // the closest store to coordinates 0.0, 0.0 leaves it empty.
                            String branchName = "";
                            try {
                                branchName = brand.getClosestStore(0.0, 0.0).getName();
                            } catch (Exception e) {
                                AQUtility.debug(e);
                            }
                            // The join event is tracked whether or not a membership was found.
                            TrackerUtil.trackEvent(getString(R.string.event_category_engage), getString(R.string.event_action_join), branchName);
                        }
                    });
                }
                else {
                    pDialog.dismiss();
                    showToast(status.getError());
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }

    private void proceedToBrandDetailView(Brand brand, Membership membership){

        Intent intent = new Intent(ClaimGiftActivity.this, BrandDetailActivityV2.class);
        intent.putExtra("brand", brand);
        intent.putExtra("membership", membership);
        startActivity(intent);
        // Finishing means that pressing back on brand detail skips this claim screen.
        finish();
    }

}
