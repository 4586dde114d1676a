/*
 * Runs the welcome screen that joins a brand by checking in at a Station passed in the intent.
 * init sets up the toolbar and the privacy link, then initView fills the brand name, logo,
 * check-in points and offer text from the station's brand. The join button posts a check-in for
 * the station's device id. checkinCb records the returned points on the station, updates the
 * shared profile, logs the event and hands off to the brand detail screen. The station field must
 * be set before any of this runs.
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
import com.elvovia.data.Activity;
import com.elvovia.data.Brand;
import com.elvovia.data.Membership;
import com.elvovia.data.Station;
import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.BaseActivity;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.util.AlertUtil;
import com.elvovia.util.StringUtil;
import com.elvovia.util.TrackerUtil;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.HashMap;

import org.json.JSONObject;

public class NewWelcomeJoinActivity extends BaseActivity {

    private Toolbar toolbar;
    private AppBarLayout appBarLayout;
    private Station station;
    private ProgressDialog pDialog;

    @Override
    protected void init(Bundle savedInstanceState) {
        // The Station extra is required: init, initView and the title setup dereference it without
        // checking.
        station = (com.elvovia.data.Station) getIntent().getExtras().getSerializable("station");
        appBarLayout = (AppBarLayout) findViewById(R.id.ab_welcome_join);
        toolbar = (Toolbar) findViewById(R.id.tb_welcome_join);
        try {
            // Wrapped in a try because the station may have no brand.
            setPageName(getString(R.string.page_name_join_membership) + " " + station.getBrand().getName());
        } catch (Exception e) {

        }

        setSupportActionBar(toolbar);
        Brand b = station.getBrand();
        // With no brand the title falls back to the generic back label.
        getSupportActionBar().setTitle(b != null?b.getName(): getString(R.string.back));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        aq.id(R.id.tv_welcome_join_privacy).clicked(this,"privacyClicked");

        pDialog = getProgressDialog(getString(R.string.prompt_request_to_join));

        initView();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Assumes the station has a brand; getBrand is not checked here.
     */
    private void initView () {

        Brand brand = station.getBrand();
        aq.id(R.id.tv_welcome_join_brand_name).text(getResources().getString(R.string.welcome_to) + " " + brand.getName());
        aq.id(R.id.tv_welcome_join_submit).clicked(this, "joinClicked");

        Image logo = brand.getImage("logo");

        aq.id(R.id.iv_welcome_join_logo).glide(logo);
        // With 5 check-in points this shows "+5", and the label beside it gets the point unit in
        // its plural form.
        aq.id(R.id.tv_welcome_join_point_num).text("+"+brand.getCheckinPoints());
        aq.id(R.id.tv_welcome_join_point_text).text(StringUtil.changeTextToPlural(brand.getCheckinPoints(),getString(R.string.point_unit)));
        aq.id(R.id.tv_join_now_lbl).text(getString(R.string.latest_offers_1) + " " + brand.getName() + " " + getString(R.string.latest_offers_2));
        if (brand.getPrivacy() == null) {
            aq.id(R.id.tv_welcome_join_privacy).visibility(View.GONE);
        }
    }

    public void privacyClicked(View v) {
        TrackerUtil.trackEvent(getString(R.string.event_category_join),getString(R.string.event_action_policy),"");
        Brand brand = station.getBrand();
        // The tracking event has already fired even when this returns without showing the policy.
        if (brand == null) return;
        String prvacy = brand.getPrivacy();
        AlertUtil.showAlert(this, getString(R.string.privacy_policy), prvacy);

    }

    public void joinClicked(View v) {
        AQUtility.debug("join clicked");
        ajaxCheckin();
    }

    /**
     * The request is keyed by the station's device id rather than a brand id, and its type is
     * "checkin".
     */
    private void ajaxCheckin() {
        if(station == null)return;
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/reward/activity.json");

        HashMap params = new HashMap();
        params.put("deviceId",station.getDeviceId());
        params.put("type","checkin");
        params.put("marketing",aq.id(R.id.cb_welcome_join).isChecked() );

        pDialog.show();
        aq.auth(ah).ajax(url,params,JSONObject.class,this,"checkinCb");
    }

    public void checkinCb (String url, JSONObject data, AjaxStatus status) {
        // Dismissed first, so the dialog closes on success and on failure alike.
        pDialog.dismiss();
        AQUtility.debug("checkingCb",data);
        if (data != null) {

            // If station is null, a successful response does nothing: no update and no navigation.
            if (station!= null) {

                Activity a = new Activity(data.optJSONObject("data"));

                Membership m = Data.transform(Membership.class,data.optJSONObject("membership"));
                AQUtility.debug(m);

                // The station records the points from the returned membership, labelled as an
                // automatic check-in.
                station.checkIn(m.getPoints(),getString(R.string.checkin_type_auto));
                ProfileManager dm = ProfileManager.getDefault();
                    // Updates the existing profile entry with the membership rather than inserting
                    // it at the front.
                    dm.update(m);
                dm.refresh();

                String closestStore = "";

                try {
                     closestStore = station.getBrand().getClosestStore(0,0).getName();
                } catch (Exception e ) {
                    AQUtility.debug(e);
                }
                TrackerUtil.trackEvent(getString(R.string.event_category_engage),getString(R.string.event_action_join),closestStore);

                proceedToBrandDetailView(station.getBrand(),m);

                // The helper only starts the next screen, so the activity is finished here.
                finish();
            }
        } else {
            showToast(status.getError());
        }
    }

    /**
     * Starts the detail screen without finishing; the caller does that.
     */
    private void proceedToBrandDetailView(Brand b, Membership m) {
        Intent i = new Intent(this, BrandDetailActivityV2.class);
        i.putExtra("brand", b);
        i.putExtra("membership", m);
        startActivity(i);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_welcome_join;
    }
}
