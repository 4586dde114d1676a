/*
 * Runs the screen where a user joins a brand's membership. init reads a Brand, a brand id and a
 * Membership from the intent extras, then builds the view at once from the Brand or first fetches
 * it by id through ajaxBrand and brandCb. The join button posts a join request with the marketing
 * opt-in. joinCb stores the returned membership in the shared profile, logs the event and opens
 * the brand detail screen in place of this one. The brand field is shared by every handler and
 * must be set before initView or any click runs.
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
import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.BaseActivity;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.util.AlertUtil;
import com.elvovia.util.TrackerUtil;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.HashMap;

import org.json.JSONObject;

public class JoinNowActivity extends BaseActivity {
    private Toolbar toolbar;
    private AppBarLayout appBarLayout;
    private Brand brand;
    private Membership membership;
    private ProgressDialog pDialog;
    /**
     * Zero means no id was supplied, which init treats as nothing to load.
     */
    private long brandId = 0;
    /**
     * Key under which callers put the brand id as a long extra.
     */
    public static String BRAND_ID_KEY = "brand.id.key";

    @Override
    protected void init(Bundle savedInstanceState) {
        try {
            // Each extra is read in its own try, so a missing Bundle or a wrong type leaves that
            // field at its default while the other reads still run.
            brand = (Brand) getIntent().getExtras().getSerializable("brand");
        } catch (Exception e) {

        }
        try {
            brandId = getIntent().getExtras().getLong(BRAND_ID_KEY,0);
        } catch (Exception e) {

        }
        try {
            membership = (Membership) getIntent().getExtras().getSerializable("membership");
        } catch (Exception e) {

        }

        // The view is built from a Brand extra, or from the brand fetched by id. initView and the
        // click handlers dereference brand without checking it.
        if (brand != null) {
            initView();
        } else if (brandId == 0) {
            return;
        } else {
            ajaxBrand(brandId);
        }
    }

    private void initView() {
        setPageName(getString(R.string.page_name_join_membership) + " " + brand.getName());
        appBarLayout = (AppBarLayout) findViewById(R.id.ab_join_now);
        toolbar = (Toolbar) findViewById(R.id.tb_join_now);
        // AQuery calls the handler by name through reflection, so privacyClicked must stay public
        // and take a View.
        aq.id(R.id.tv_join_now_privacy).clicked(this,"privacyClicked");

        pDialog = getProgressDialog(getString(R.string.prompt_request_to_join));
        setSupportActionBar(toolbar);
        // If reading the name throws, the title falls back to the generic back label.
        try {
            getSupportActionBar().setTitle(brand.getName());
        } catch (Exception e) {
            getSupportActionBar().setTitle(getString(R.string.back));
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadBackDrop();
        aq.id(R.id.tv_join_now_brand_name).text(getResources().getString(R.string.welcome_to) + " " + brand.getName());
        aq.id(R.id.tv_join_now_submit).clicked(this, "joinClicked");
        aq.id(R.id.tv_join_now_lbl).text(getString(R.string.latest_offers_1) + " " + brand.getName() + " " + getString(R.string.latest_offers_2));
        // The privacy link is hidden when the brand has no policy text.
        if (brand.getPrivacy() == null) {
            aq.id(R.id.tv_join_now_privacy).visibility(View.GONE);
        }
    }

    private void loadBackDrop() {
        Image bImg = brand.getImage("wide");
        Image lImg = brand.getImage("landscape");
        // The landscape image is preferred and the wide one is the fallback.
        aq.id(R.id.iv_join_now).glide(lImg != null?lImg:bImg);
        // The loading indicator is hidden once the image load has been started.
        aq.id(R.id.pb_join).gone();
    }


    public void privacyClicked(View v) {
        TrackerUtil.trackEvent(getString(R.string.event_category_join),getString(R.string.event_action_policy),"");
        String prvacy = brand.getPrivacy();
        AlertUtil.showAlert(this, getString(R.string.privacy_policy), prvacy);

    }

    public void joinClicked(View v) {
        AQUtility.debug("join clicked");
        ajaxJoin();
    }

    private void ajaxJoin() {
        String url = URLRecords.addUrlLocale(SECURE + URLRecords.ACTIVITY_URL);

        HashMap params = new HashMap();
        params.put("brandId",brand.getId());
        params.put("type","join");
        // The marketing flag is the checkbox state at the moment of the tap.
        params.put("marketing",aq.id(R.id.cb_join_now).isChecked() );

        // joinCb dismisses this dialog on both success and failure. On success the activity is
        // then finished.
        pDialog.show();
        // joinCb is looked up by name, so it must stay public with this exact parameter list.
        aq.auth(ah).ajax(url,params,JSONObject.class,this,"joinCb");
    }

    public void joinCb (String url, JSONObject data, AjaxStatus status) {
        AQUtility.debug("Join cb 2",data);
        if (data != null) {

            Membership m = Data.transform(Membership.class,data.optJSONObject("membership"));
            AQUtility.debug(m);

            ProfileManager dm = ProfileManager.getDefault();
                // Inserting at index 0 puts the new membership first in the cached profile list
                // before refresh.
                dm.getProfile().getMemberships().add(0,m);
            dm.refresh();
                String closestStore = "";

                try {
                     // Any failure here, such as no store being returned, leaves the tracking
                     // label as an empty string.
                     closestStore = brand.getClosestStore(0,0).getName();
                } catch (Exception e ) {
                    AQUtility.debug(e);
                }
            TrackerUtil.trackEvent(getString(R.string.event_category_engage),getString(R.string.event_action_join),closestStore);
            pDialog.dismiss();
            // This call also finishes the activity, so Back does not return to the join screen.
            proceedToBrandDetailView(brand,m);
        } else {
            pDialog.dismiss();
            showToast(status.getError());
        }
    }

    private void ajaxBrand(long brandId) {
        // Only reached when no Brand extra was given, so the id normally comes from the field; for
        // brandId 42 the path is /api/v1/reward/brand/42.json.
        Long id = this.brandId;
        if (brand!= null) {
            id = brand.getId();
        }
        AQUtility.debug("Brand id",id);
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/reward/brand/"+ id +".json");
        aq.auth(ah).progress(getProgressDialog(getString(R.string.loading))).ajax(url,JSONObject.class,brandId,this,"brandCb");
    }

    public void brandCb(String url, JSONObject data, AjaxStatus status) {
        AQUtility.debug("brand cb",data);
        if (data != null) {
            // The brand is read from the "data" object; on failure only a toast is shown and the
            // view stays unbuilt.
            brand = Data.transform(Brand.class,data.optJSONObject("data"));
            initView();
        } else {
            showToast(status.getError());
        }
    }

    /**
     * The parameters shadow the fields of the same names.
     */
    private void proceedToBrandDetailView(Brand brand,Membership membership) {
        Intent i = new Intent(this, BrandDetailActivityV2.class);
        i.putExtra("brand", brand);
        i.putExtra("membership", membership);
        startActivity(i);
        AQUtility.debug("proceedToBrandDetailView started");
        finish();
    }

    /**
     * Passes the current brand and the membership extra from the intent, which may be null, along
     * with the campaign.
     */
    private void proceedToClaimGift(Campaign campaign) {
        Intent i = new Intent(this, ClaimGiftActivity.class);
        i.putExtra("brand", brand);
        i.putExtra("membership", membership);
        i.putExtra("campaign", campaign);
        startActivity(i);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow acts as Back.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_join_now;
    }
}
