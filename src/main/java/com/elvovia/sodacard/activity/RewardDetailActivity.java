/*
 * Shows one reward's details and lets the user redeem it or share it as a gift. init reads the
 * intent extras, then initData either builds the view at once or first fetches the offer or reward
 * through AQuery callbacks, which re-enter initData or initView. The fields offer, reward, brand,
 * store, offerId and station are shared by the rendering methods and the gift and redeem requests,
 * so each request sends whatever they hold at that moment. Proximity scanning runs between
 * onResume and onPause, and refreshUI picks a nearby station whose device id is added to the
 * redeem request.
 */
package com.elvovia.sodacard.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.elvovia.base.AGQuery;
import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;
import com.elvovia.data.Activity;
import com.elvovia.data.Brand;
import com.elvovia.data.GiftSummary;
import com.elvovia.data.Location;
import com.elvovia.data.Membership;
import com.elvovia.data.Offer;
import com.elvovia.data.Profile;
import com.elvovia.data.Reward;
import com.elvovia.data.Station;
import com.elvovia.data.Store;
import com.elvovia.location.LocationManager;
import com.elvovia.manager.ProfileManager;
import com.elvovia.manager.SodaProximityManager;
import com.elvovia.sodacard.BaseActivity;
import com.elvovia.sodacard.MainApplication;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.sodacard.dialog.TimerDialog;
import com.elvovia.util.AlertUtil;
import com.elvovia.util.StringUtil;
import com.elvovia.util.TrackerUtil;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.soda.mobile.android.R;
import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 优惠详情Activity
 */
public class RewardDetailActivity extends BaseActivity implements AppBarLayout.OnOffsetChangedListener {

    /**
     * Proximity manager whose scan starts in onResume and stops in onPause, or in refreshUI as
     * soon as a station is known.
     */
    private SodaProximityManager spm;

    private Toolbar mToolbar;
    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    /**
     * Progress dialog shared by ajaxReward and ajaxOffer; their callbacks dismiss it before
     * touching the data.
     */
    private ProgressDialog lDialog;
    /**
     * Set by sendGiftCb; once set, a confirmed share reuses its link instead of posting another
     * gift.
     */
    private GiftSummary giftSummary;
    /**
     * Nearby station from getNearby or refreshUI; when non-null, its device id goes into the
     * redeem request.
     */
    private Station station;

    private FlowLayout flowLayout;
    /**
     * Every Location shown as a chip is appended here by addLocation.
     */
    private List<Location> locationList = new ArrayList<Location>();

    private Brand brand;
    private Store store;
    private Membership membership;
    private Reward reward;
    /**
     * Zero means no reward id is known, so no reward fetch is started.
     */
    private long rewardId = 0;
    private long deviceId = 0;
    private boolean fromNotif = false;
    private boolean fromPromo = false;
    private boolean fromReceive = false;
    /**
     * Becomes true in refreshUI once a station has been found.
     */
    private boolean canRedeem = false;
    private Offer offer;

    /**
     * Comes from the offer or the "offerId" extra; when non-null, the gift and redeem requests
     * send it in place of the reward id.
     */
    private String offerId;
    /**
     * Reads the offer, brand, reward and store extras, the three entry flags and rewardId, then
     * sets up the toolbar before the data because initData may show lDialog and fill the views
     * looked up there.
     */
    @Override
    protected void init(Bundle savedInstanceState) {
        Intent intent = getIntent();
        offer = (Offer) intent.getSerializableExtra("offer");
        brand = (Brand) intent.getSerializableExtra("brand");
        reward = (Reward) intent.getSerializableExtra("reward");
        store = (Store) intent.getSerializableExtra("store");

        fromNotif =  intent.getExtras().getBoolean("fromNotif", false);
        fromPromo =  intent.getExtras().getBoolean("fromPromo", false);
        fromReceive =  intent.getExtras().getBoolean("fromReceive", false);
        try {
            // If reading the extra fails, rewardId keeps its default of 0 and no reward fetch is
            // made on that id.
            this.rewardId = intent.getLongExtra("rewardId", 0);
        } catch (Exception e) {
        }
        initToolbar();
        initData();
    }

    private void initToolbar() {
        spm = SodaProximityManager.getDefault(this);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Created once here, so ajaxReward and ajaxOffer must not run before initToolbar.
        lDialog = getProgressDialog();

        flowLayout = (FlowLayout) findViewById(R.id.fl_rewards_locations_list);
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

        // If the font asset cannot be loaded, the collapsed title keeps its default typeface.
        try {
            Typeface tfLight = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Light.ttf");
            collapsingToolbar.setCollapsedTitleTypeface(tfLight);
        } catch (Exception e) {
        }

        // AQuery finds the named methods by reflection, so redeemClicked and shareClicked must
        // stay public and take a single View.
        aq.id(R.id.ll_rewards_exchange).clicked(this, "redeemClicked");
        aq.id(R.id.ll_rewards_share).clicked(this, "shareClicked");
    }

    /**
     * There are three entry paths. With an Offer extra the view is built directly. Without one, the
     * offer is fetched by id and offerCb calls this method again with offer set; with only a
     * rewardId, the reward is fetched and rewardsDetailCb builds the view.
     */
    private void initData() {
        if (offer != null) {
            offerId = offer.getId();
            // A brand passed in the intent takes precedence over the offer's brand.
            if (brand == null)
                brand = offer.getBrand();

            // If the offer carries only a reward id, reward stays null here; initView then returns
            // early and ajaxReward supplies the reward and brand.
            if (reward == null) {
                reward = offer.getReward();
                if (reward != null)
                    rewardId = reward.getId();
                else
                    rewardId = offer.getRewardId();
            }
            // The view is drawn with what is already known; rewardsDetailCb later replaces reward
            // and brand and redraws. A reward passed as an extra keeps the rewardId from the
            // intent.
            initView();
            if (rewardId != 0) ajaxReward(rewardId);

            // Wrapped in try because brand or reward can still be null at this point.
            try {
                this.setPageName(getString(R.string.page_name_reward_detail) + " " + brand.getName() + " - " + reward.getName());
            } catch (Exception e) {
            }
        } else {
            // With neither an offerId nor a non-zero rewardId, nothing is fetched and the screen
            // stays empty.
            this.offerId = getIntent().getStringExtra("offerId");
            if (offerId != null && !TextUtils.isEmpty(offerId)) ajaxOffer(offerId);
            else if (rewardId != 0) ajaxReward(rewardId);
        }



    }

    /**
     * Needs both brand and reward, so the offer-only and fetch paths call it again once the
     * missing one arrives.
     */
    private void initView() {
        if (brand == null || reward == null) return;
        station = getNearby(brand.getId());
        // A notification entry is tracked with a "brand - reward" label; showValidDate also uses
        // this flag to refresh the profile first.
        if (fromNotif) {
            AQUtility.debug("fromNotif Reward");
            TrackerUtil.trackEvent(getString(R.string.event_category_engage), getString(R.string.event_action_check_push_msg), brand.getName() + " - " + reward.getName());
        }

        collapsingToolbar.setTitle(reward.getName());

        loadBackdrop();
        loadLocationList();

        String rewardDescText = "";
        String noDescription = getResources().getString(R.string.rewards_no_description);
        // An empty description shows the placeholder text; getDesc must not return null here.
        rewardDescText = reward.getDesc().isEmpty() ? noDescription : reward.getDesc();

        aq.id(R.id.tv_rewards_title).text(reward.getName());
        aq.id(R.id.tv_rewards_desc).text(rewardDescText);
        aq.id(R.id.text_restriction).text(reward.getRestriction());

        // Cost 0 or below hides the number and shows the free icon and label; cost 1500 shows the
        // formatted number with the point unit, made plural for that count.
        if (reward.getCost() <= 0) {
            aq.id(R.id.tv_rewards_points_num).text("" + reward.getCost());
            aq.id(R.id.tv_rewards_points_num).visibility(View.INVISIBLE);
            aq.id(R.id.iv_rewards_points_item_free).visibility(View.VISIBLE);
            aq.id(R.id.tv_rewards_points_text).text(getString(R.string.reward_cost_free));
        } else {
            String costText = StringUtil.formatToNumberLetter(reward.getCost());
            aq.id(R.id.tv_rewards_points_num).text(costText);
            aq.id(R.id.tv_rewards_points_num).visibility(View.VISIBLE);
            aq.id(R.id.iv_rewards_points_item_free).visibility(View.INVISIBLE);
            aq.id(R.id.tv_rewards_points_text).text(StringUtil.changeTextToPlural(reward.getCost(), getString(R.string.point_unit)));
        }

        // A reward entered from the receive flow is always shown as free, overriding the cost
        // branch above.
        if (fromReceive) {
            aq.id(R.id.tv_rewards_points_num).text("" + reward.getCost());
            aq.id(R.id.tv_rewards_points_num).visibility(View.INVISIBLE);
            aq.id(R.id.iv_rewards_points_item_free).visibility(View.VISIBLE);
            aq.id(R.id.tv_rewards_points_text).text(getString(R.string.reward_cost_free));
        }
        showValidDate();
    }

    /**
     * From a notification, the profile is refreshed first; the callback clears fromNotif and calls
     * this method again, so the second pass takes the else branch, which reassigns membership
     * anyway.
     */
    private void showValidDate() {

        if (fromNotif) {
            ProfileManager.getDefault().refresh(new ProfileManager.ProfileListner() {
                @Override
                public void profileCallback(Profile profile) {
                    membership = profile.getMembership(brand.getId());
                    fromNotif = false;
                    showValidDate();
                }
            });
        } else {
            long expireDate = 0;
            // expireDate stays 0 when there is no expiry date, so nowDate < expireDate is false
            // and neither visibility rule below can show the button.
            long nowDate = System.currentTimeMillis();
            // A reward opened without an offer is valid until its own end date and is not used.
            Date expire = offer != null ? offer.getExpire() : reward.getEnd();
            boolean used = offer != null && offer.isUsed();
            //**** Get valid date ****
            if (expire != null) {
                expireDate = expire.getTime();
            }

            AQUtility.debug("offer now", "NOW " + nowDate + " ************** EXPIRE " + expireDate);

            // Shows the expiry date; the used and expired branches below overwrite this text in
            // red.
            aq.id(R.id.tv_rewards_valid_till).text(StringUtil.dateToDayMonthYear(expire));
            try {
                // The brand page's membership comes first: on a staff's page it is the scanned member's.
                membership = (Membership) getIntent().getSerializableExtra("membership");
                if (membership == null) membership = ProfileManager.getDefault().getProfile().getMembership(brand.getId());
                if (membership != null) {
                    long totalPoints = membership.getPoints();
                    // A free reward needs only to be unused and unexpired. Otherwise the points
                    // must cover the cost: with 120 points, cost 100, unused and expiring tomorrow
                    // the button shows; with 80 points and the same offer, no branch changes the
                    // view.
                    if (reward.getCost() <= 0 && (!used) && nowDate < expireDate){
                        aq.id(R.id.ll_rewards_button).visible();
                    } else {
                        if (totalPoints >= reward.getCost() && (!used) && nowDate < expireDate) {
                            aq.id(R.id.ll_rewards_button).visible();
                        } else if (used) {
                            aq.id(R.id.tv_rewards_valid_till).text(getString(R.string.used));
                            aq.id(R.id.tv_rewards_valid_till).textColor(Color.RED);
                        } else if (nowDate > expireDate) {
                            AQUtility.debug("offer now ", "entered");
                            aq.id(R.id.tv_rewards_valid_till).text(getString(R.string.expire));
                            aq.id(R.id.tv_rewards_valid_till).textColor(Color.RED);
                        }
                    }
                }
            } catch (Exception e) {
                AQUtility.debug(e);
            }
            // The receive flow shows the redeem button whatever the points, usage or expiry.
            if (fromReceive) {
                aq.id(R.id.ll_rewards_button).visible();
            }
        }



    }

    /**
     * The dialog is shown only if not already visible; rewardsDetailCb is called by name through
     * AQuery.
     */
    private void ajaxReward(long rewardId) {
        if (!lDialog.isShowing()) lDialog.show();
        String url = URLRecords.addUrlLocale((SECURE + URLRecords.REWARD_DETAIL_URL(rewardId)));
        aq.auth(ah).ajax(url, JSONObject.class, -1, this, "rewardsDetailCb");
    }

    /**
     * On success the reward and its brand replace the current ones, and a main store is chosen
     * before the view is redrawn; on failure the error is shown and the screen closes.
     */
    public void rewardsDetailCb(String url, JSONObject json, AjaxStatus status) {
        AQUtility.debug("Rewards Detail", json);
        lDialog.dismiss();
        if (json != null) {
            JSONObject dataObj = json.optJSONObject("data");
            reward = new Reward(dataObj);
            brand = reward.getBrand();
            initMainStore(brand);
            initView();
        } else {
            showToast(status.getError());
            finish();
        }
    }

    /**
     * A cost below 1 posts the gift straight away without the confirmation dialog; the receive
     * flow sets the cost to 0, so it always takes that path.
     */
    private void share() {
        long cost = reward.getCost();

        if(fromReceive){
            // 由于从领取奖励那边进来, 所以不需要扣积点
            cost = 0;
        }


        String alertString = String.format(getString(R.string.are_you_sure_to_consume_points_to_share_this_reward), "" + reward.getCost());
        AlertDialog.Builder builder = new AlertDialog.Builder(RewardDetailActivity.this);
        builder.setTitle(getResources().getString(R.string.share));
        builder.setMessage(alertString);
        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.share), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (giftSummary != null) {
                    showActionIntent();
                } else {
                    ajaxSendGift();
                }
                dialog.dismiss();
            }
        });
        if (cost < 1) ajaxSendGift();
        else builder.show();
    }


    /**
     * offerCb is called by name through AQuery once the offer detail returns.
     */
    private void ajaxOffer(String id) {
        String url = URLRecords.addUrlLocale((SECURE + URLRecords.OFFER_DETAIL_URL(id)));
        AQUtility.debug("offer url", url);
        aq.auth(ah).ajax(url, JSONObject.class, -1, this, "offerCb");
        if(!lDialog.isShowing()) lDialog.show();
    }

    /**
     * On success the fetched offer is stored and initData runs again, now taking its offer branch;
     * on failure the screen closes after the error toast.
     */
    public void offerCb(String url, JSONObject json, AjaxStatus status) {
        AQUtility.debug("offer cb", json);
        lDialog.dismiss();
        if (json != null) {
            JSONObject data = json.optJSONObject("data");
            offer = new Offer(data);
            initData();
        }else {
            showToast(status.getError());
            finish();
        }
    }


    /**
     * Posts a gift activity with the offer id when known, otherwise the reward id, and sendGiftCb
     * handles the response.
     */
    private void ajaxSendGift() {
        String url = URLRecords.addUrlLocale((SECURE + "/api/v1/reward/activity.json"));
        Map<String, Object> params = new HashMap<String, Object>();

        if (offerId != null) {
            params.put("offerId", offerId);
        } else {
            params.put("rewardId", reward.getId());
        }
        params.put("type", "gift");

        AQUtility.debug("send gift params", params);
        aq.auth(ah).progress(getProgressDialog()).ajax(url, params, JSONObject.class, this, "sendGiftCb");
    }

    /**
     * On failure giftSummary stays null, so the next confirmed share posts a new gift request.
     */
    public void sendGiftCb(String url, JSONObject json, AjaxStatus status) {
        AQUtility.debug("sendGift cb", json);
        if (json != null) {
            JSONObject data = json.optJSONObject("data");
            giftSummary = new GiftSummary(data);
            showActionIntent();
        } else {
            showToast(status.getError());
        }
    }

    /**
     * Puts the gift link from giftSummary, with the reward and brand names, into a plain-text send
     * intent and opens the system chooser; giftSummary must be set before this call.
     */
    private void showActionIntent() {
        String subject = String.format(getString(R.string.here_a_gift_for_you), reward.getName(), brand.getName());
        String sendMsg = String.format(getString(R.string.i_just_share_you_a_special_gift), reward.getName(), brand.getName(), giftSummary.getLink());
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, sendMsg);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_title)));
    }

    /**
     * Only runs when no store was passed in and the brand has more than one store: with three
     * stores and a known location the closest is taken, without a location the first. With a
     * single store, store stays null.
     */
    private void initMainStore(Brand brand) {
        if (store == null && brand.getStores() != null && brand.getStores().size() > 1) {
            android.location.Location l = null;
            try {
                l = LocationManager.getInstance().getLastLocation();
            } catch (Exception e) {
            }
            if (l != null) {
                store = brand.getClosestStore(l.getLatitude(), l.getLongitude());
            } else {
                store = brand.getStores().get(0);
            }
        }
    }

    /**
     * Rebuilds the location chips from scratch. A null store-id list shows every brand store;
     * otherwise ids follow the list order and unknown ids are skipped, so stores 7 and 9 with ids
     * [9, 4] show only store 9.
     */
    private void loadLocationList() {
        try {
            flowLayout.removeAllViews();
        } catch (Exception e) {
        }
        if (brand.getStores() != null) {
            List<Long> storeIdList = reward.getStoreIds();
            // show the list of store related to this reward currently
            if (storeIdList == null) {
                for (Store store : brand.getStores()) {
                    addLocation(store);
                }
            } else {
                // Indexes the brand's stores by id so each reward store id is found without a
                // nested loop.
                Map storeMap = new HashMap<>();
                for (Store store: brand.getStores()) {
                    storeMap.put(store.getId(), store);
                }
                for (Long storeId: storeIdList) {
                    Store store = (Store) storeMap.get(storeId);
                    if (store != null) {
                        addLocation(store);
                    }
                }
            }
        } else {
            // With no stores on the brand, the brand is fetched and brandCb reloads this list.
            AQUtility.debug("Stores are null");
            ajaxBrand(-1);
        }
    }

    /**
     * Stores without a location get no chip. The label is the city, else the street, else the
     * no-location text; the store is kept as the view tag for the click handler.
     */
    private void addLocation(Store currentStore) {
        Location location = currentStore.getLocation();
        if (location == null) return;
        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(5, 5, 5, 5);

        locationList.add(location);
        TextView addressView = (TextView) LayoutInflater.from(this).inflate(R.layout.list_item_applicable_location, null);
        addressView.setLayoutParams(params);
        String addressTextToShow = location.getCity();
        String street = location.getStreet();
        if(addressTextToShow == null){
            if(street != null){
                addressTextToShow = street;
            }else{
                addressTextToShow = getString(R.string.reward_no_location);
            }
        }
        addressView.setText(addressTextToShow);
        addressView.setTag(currentStore);
        aq.id(addressView).clicked(this, "rewardsLocationClicked");
        flowLayout.addView(addressView);

    }

    /**
     * Reads the store from the chip's tag; zero latitude and longitude together are taken as data
     * not yet loaded.
     */
    public void rewardsLocationClicked(View addressView) {

        Store store = (Store) addressView.getTag();

        final double longitude = store.getLocation().getLongitude();
        final double latitude = store.getLocation().getLatitude();
        final String name = store.getLocation().getName();

        AQUtility.debug("location Clicked, longitude is " + longitude + " latitude is " + latitude);

        if (longitude == 0 && latitude == 0) {
            showToast(getString(R.string.prompt_data_still_loading));
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(RewardDetailActivity.this);
            builder.setTitle(getResources().getString(R.string.attention));
            builder.setMessage(getString(R.string.prompt_open_map_application));
            builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // For latitude 1.3, longitude 103.8 and name "Mall" this gives
                    // "geo:1.3,103.8?q=Mall%401.3%2C103.8&z=14&views=traffic", since Uri.encode
                    // escapes the @ and the comma.
                    String geoUri = "geo:" + latitude + "," + longitude;
                    String geoUriWithZoom = geoUri + "?q=" + Uri.encode(name + "@" + latitude + "," + longitude) + "&z=14" + "&views=traffic";
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUriWithZoom));
                    startActivity(mapIntent);
                }
            });
            builder.show();
        }
    }

    /**
     * Returns true without inflating any menu items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves exactly like the back key, including the result set
            // there.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Every back exit reports RESULT_OK to the calling screen.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    /**
     * Builds one "City:Mall | " entry per brand store, e.g. two stores give "A:M1 | B:M2 | ".
     */
    private String makeLocationText() {
        StringBuffer sb = new StringBuffer();
        for (Store store : brand.getStores()) {
            Location location = store.getLocation();
            sb.append(location.getCity() + ":" + location.getMall() + " | ");
        }
        return sb.toString();
    }

    public void shareClicked(View v) {
        AQUtility.debug("Reward Clicked");
        share();
    }

    public void redeemClicked(View v) {

        // The redeem request is sent only from the listener's onNegativeClick; onPositiveClick
        // just closes the dialog.
        final String msgFormat = "( %1d )";
        String positiveBtnText = msgFormat + getString(R.string.redeem_button);

        final TimerDialog timerDialog = new TimerDialog(this, getString(R.string.rewards_show_redeem_title), getString(R.string.rewards_show_redeem_msg), getString(R.string.cancel_button), getString(R.string.redeem_button), 5);
        timerDialog.setOnDialogListener(new TimerDialog.DialogListener() {
            @Override

            public void onPositiveClick() {
                timerDialog.dismissDialog();
            }

            @Override
            public void onNegativeClick() {
                timerDialog.dismissDialog();
                ajaxRedeem();
            }
        });
        timerDialog.show();
    }

    /**
     * Does nothing without a brand. The request path uses the current brand's id, while brandId is
     * handed to ajax as its fourth argument; the location spinner is hidden again in brandCb.
     */
    private void ajaxBrand(long brandId) {
        if (brand == null) return;
        long id = brand.getId();
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/reward/brand/" + id + ".json");
        aq.id(R.id.pb_rewards_loc).visible();
        ProgressDialog pg = getProgressDialog(getString(R.string.loading));
        pg.setCancelable(true);
        aq.progress(pg).auth(ah).ajax(url, JSONObject.class, brandId, this, "brandCb");
    }

    /**
     * Replaces the brand with the fetched one and reloads the chips only when it has stores, so an
     * empty result cannot trigger another brand fetch from loadLocationList.
     */
    public void brandCb(String url, JSONObject json, AjaxStatus status) {
        AQUtility.debug("brand cb", json);
        aq.id(R.id.pb_rewards_loc).gone();
        if (json != null) {
            JSONObject data = json.optJSONObject("data");
            brand = Data.transform(Brand.class, data);
            AQUtility.debug("rewards" + brand.getRewards().size());
            initMainStore(brand);
            if (brand.getStores() != null && brand.getStores().size() > 0) loadLocationList();
        } else {
            showToast(status.getError());
        }
    }

    /**
     * Sends the offer id or reward id, the redeem type, and the station's device id and store id
     * when those are known.
     */
    private void ajaxRedeem() {
        AQUtility.debug("redeem clicked");
        if (reward == null) return;

        String url = URLRecords.addUrlLocale(SECURE + URLRecords.ACTIVITY_URL);
        Map<String, Object> params = new HashMap<String, Object>();
        if (offerId != null) {
            params.put("offerId", offerId);
        } else {
            params.put("rewardId", reward.getId());
        }

        params.put("type", "redeem");

        if(station != null){
            params.put("deviceId", station.getDeviceId());
        }

        if(store != null){
            params.put("storeId", store.getId());
        }

        AQUtility.debug("Redeem Params", params);
        aq.auth(ah).progress(getProgressDialog()).ajax(url, params, JSONObject.class, this, "redeemCb");
    }

    /**
     * Looks up the last nearby station recorded for this brand id; the result can be null.
     */
    private Station getNearby(Long id) {
        SodaProximityManager mgr = SodaProximityManager.getDefault(MainApplication.getContext());
        Station nearby = mgr.getLastNearbyStation(id);
        AQUtility.debug("station", nearby);
        return nearby;
    }

    /**
     * On success, opens RedeemActivity with the brand, reward, new activity and store, tracks the
     * redemption, and closes this screen. A 403 shows a failure alert; other errors show a toast.
     */
    public void redeemCb(String url, JSONObject json, AjaxStatus status) {
        AQUtility.debug("redeemCb", json);
        if (json != null) {
            JSONObject data = json.optJSONObject("data");
            Activity activity = Data.transform(Activity.class, data);
            Intent intent = new Intent(RewardDetailActivity.this, RedeemActivity.class);
            intent.putExtra("brand", brand);
            intent.putExtra("reward", reward);
            intent.putExtra("activity", activity);
            intent.putExtra("store", store);

            String storeName = "";
            String storeAddress = "";
            String rewardName = "";
            // Any failure while building the tracking label leaves the remaining parts as empty
            // strings.
            try {
                rewardName = reward.getName();
                storeName = (store != null ? store : brand.getClosestStore(0, 0)).getName();
                storeAddress = getNearby(brand.getId()).getLocation().getLine();
            } catch (Exception e) {
                AQUtility.debug(e);
            }

            TrackerUtil.trackEvent(getString(R.string.event_category_engage), getString(R.string.event_action_redeem), storeName + " " + storeAddress + " " + rewardName);
            startActivity(intent);
            finish();
        } else if (status.getCode() == 403) {
            AlertUtil.showAlert(this, getString(R.string.redeem_reward_failed_title), getResources().getString(R.string.redeem_fail));
        }else {
            showToast(status.getError());
        }
    }

    /**
     * Prefers the reward's default image over the brand's landscape image and hides the spinner
     * once Glide has loaded it. If anything throws, the brand image goes through the AGQuery glide
     * helper and the spinner is hidden at once.
     */
    private void loadBackdrop() {
        Image image = brand.getImage("landscape");
        Image logoImage = reward.getImage("default");
        try {
            Uri uri = logoImage != null ? logoImage.getUri() : image.getUri();
            Glide.with(this).load(uri).into(new GlideDrawableImageViewTarget(aq.id(R.id.iv_rewards_backdrop).getImageView()) {
                @Override
                public void onResourceReady(GlideDrawable drawable, GlideAnimation anim) {
                    super.onResourceReady(drawable, anim);
                    aq.id(R.id.pb_rewards).gone();
                }
            });
        } catch (Exception e) {
            AQUtility.debug(e);
            aq.id(R.id.iv_rewards_backdrop).glide(image);
            aq.id(R.id.pb_rewards).gone();
        }

    }

    /**
     * Once a station is known, scanning stops and canRedeem is set; otherwise the first nearby
     * station, if any, is stored so that a later call takes the first branch.
     */
    @Override
    protected void refreshUI() {
        if (station != null) {
            spm.stopScan();
            canRedeem = true;
        } else {
            List<Station> stations = spm.getNearbyStations();
            if (stations.size() > 0) station = stations.get(0);
        }
    }

    /**
     * Registers the offset listener and starts scanning; onPause undoes both, so the two stay
     * paired.
     */
    @Override
    protected void onResume() {
        super.onResume();
        appBarLayout.addOnOffsetChangedListener(this);
        spm.startScan();
    }

    @Override
    protected void onPause() {
        super.onPause();
        appBarLayout.removeOnOffsetChangedListener(this);
        spm.stopScan();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {

    }

    @Override
    protected int getLayout() {
        return R.layout.activity_reward_detail;
    }

    @Override
    protected int getUIRefreshInterval() {
        return 1000;
    }
}
