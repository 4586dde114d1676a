/*
 * Activity that shows one brand's page: the cover and logo, the user's points and check-ins with
 * that brand, a row of action buttons, and a BrandDetailFragment below them. It starts from intent
 * extras, draws any brand and membership it already has, then fetches the brand from the server.
 * Vendor users instead fetch the membership list first and chain from it into the brand fetch.
 * Each brand response redraws the header and buttons and replaces the fragment, so a profile
 * refresh, which also sets the tab value to 0, rebuilds the whole page. Ordering chains the
 * existing-order, menu and order screens through one shared progress dialog.
 */
package com.elvovia.sodacard.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;
import com.elvovia.data.Brand;
import com.elvovia.data.GiftSummary;
import com.elvovia.data.Membership;
import com.elvovia.data.Order;
import com.elvovia.data.Profile;
import com.elvovia.data.PushNotification;
import com.elvovia.data.Store;
import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.BaseActivity;
import com.elvovia.sodacard.MainApplication;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.sodacard.dialog.BrandDetailDialog;
import com.elvovia.sodacard.dialog.LikeDialog;
import com.elvovia.sodacard.dialog.ReferralDialog;
import com.elvovia.sodacard.dialog.StampDialog;
import com.elvovia.sodacard.fragment.BrandDetailFragment;
import com.elvovia.util.AlertUtil;
import com.elvovia.util.HelperUtil;
import com.elvovia.util.MerchantHelperUtil;
import com.elvovia.util.StringUtil;
import com.elvovia.util.TrackerUtil;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.facebook.internal.CallbackManagerImpl;
import com.soda.mobile.android.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrandDetailActivityV2  extends BaseActivity implements ProfileManager.ProfileListner, LikeDialog.ActivityRefresh {

    /**
     * Holds the newest instance so endActivity can finish it from outside; init sets it and
     * onDestroy clears it.
     */
    public static BrandDetailActivityV2 bActivity;



    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    private CollapsingToolbarLayout collapsingToolbar;
    private Brand brand;
    private Membership membership;
    /**
     * Set from a primitive long extra, so it holds 0 rather than null when the extra is missing; a
     * loaded brand's own id replaces it.
     */
    private Long brandId;
    /**
     * When true, initData does not fall back to the cached profile membership.
     */
    private boolean fromStaff = false;
    private Store store;

    /**
     * Shown at most once: initMembership clears it after showing the cancel dialog.
     */
    private PushNotification pushNotification;

    /**
     * Shared by the order chain: ajaxExistingOrder creates it and whichever callback ends the
     * chain dismisses it.
     */
    private ProgressDialog pDialog;

    private CoordinatorLayout rootView;

    /**
     * Passed to every new BrandDetailFragment; it starts at 1 and refreshProfile sets it to 0, so
     * fragments built after a refresh get 0.
     */
    private int tab = 1;

    /**
     * Consumed by the first initView and then reset, because initView runs on every brand response
     * and would otherwise reopen the referral dialog.
     */
    private boolean showReferral = false;


    /**
     * Does nothing when no instance is registered.
     */
    public static void endActivity() {
        if (null != bActivity) {
            bActivity.finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Only clears the reference if it still points here, so an older instance being destroyed
        // does not drop a newer one.
        if (bActivity == this) {
            bActivity = null;
        }
        super.onDestroy();
    }

    @Override
    protected void init(Bundle savedInstanceState) {


        // Must run first: the branches below read brand, membership and brandId, which it fills.
        initData();
        initToolbar();

        bActivity = this;

        registeredActivityToBase(this);
        // Non-vendors see the brand and membership from the intent right away, then get fresh
        // data. Because brandId comes from a primitive extra, the last check passes and ajaxBrand
        // runs.
        if (!ah.isUserVendor()) {

            if (brand != null) {
                loadBackdrop(brand);
            }
            if (membership != null) {
                initMembership(membership);
            }
            if (brandId != null) {
                ajaxBrand(-1);
            }
        } else {
            // Vendors start from the membership list; membershipCb picks this brand's entry and
            // then calls ajaxBrand.
            ajaxMembership();
        }

    }

    @Override
    protected int getLayout() {
        return R.layout.activity_brand_detail_v2;
    }

    /**
     * Runs from initBrand after each brand response. Each populateView call sets a default
     * visibility; the show methods after it then override that visibility from the brand's feature
     * stores.
     */
    private void initView() {

        aq.id(R.id.ll_merchant_controls).visible();

        // The earn button gets an empty label, so its text is hidden. It is shown only when the
        // brand has a store with the reward feature.
        populateView(R.id.inc_earn, R.drawable.shape_circle_blue_white_stroke, R.drawable.close_ic, "", "earnClicked", MerchantHelperUtil.isMerchantHasFeatureStoreVersion(brand, getString(R.string.feature_reward)) ? View.VISIBLE : View.GONE);
        populateView(R.id.inc_queue, R.drawable.shape_circle_orange_white_stroke, R.drawable.queue_ic, getString(R.string.queue), "queueClicked", View.GONE);
        populateView(R.id.inc_order, R.drawable.shape_circle_red_white_stroke,R.drawable.order_ic, getString(R.string.order), "orderClicked", View.VISIBLE);
        populateView(R.id.inc_stamp, R.drawable.shape_circle_green2_white_stroke,R.drawable.stamp_2_ic, getString(R.string.title_stamp), "stampClicked", View.GONE);
        populateView(R.id.inc_reservation, R.drawable.shape_circle_yellow,R.drawable.reserve_ic, getString(R.string.book), "reserveClicked", View.GONE);
        populateView(R.id.inc_okibook, R.drawable.shape_circle_black,R.drawable.reserve_ic, getString(R.string.book), "okibookClicked", View.GONE);

        // Order matters: showOrderButton can hide earn and stamp, or show stamp, after
        // populateView set them.
        showOrderButton();
        showQueueButton();
        showReserveButton();
        showOkiBook();
        showReferral(showReferral);
        showReferral = false;
    }

    /**
     * incId is an included layout that holds iv_icon and tv_name. An icon of 0 hides the image,
     * and an empty name hides the label, so name must not be null. The click is bound by method
     * name, so the named public method that takes a View is called; renaming earnClicked or the
     * other handlers breaks their buttons. Visibility is applied last to the whole include.
     */
    private void populateView(int incId, int background, int icon, String name, String controlMethod, int visibility) {
        aq.id(incId)
                .background(background)
                .clicked(this, controlMethod);

        ImageView imgView = (ImageView) aq.id(incId).getView().findViewById(R.id.iv_icon);
        if (icon != 0) {
            aq.id(imgView).image(icon);
            aq.id(imgView).visible();
        } else {
            aq.id(imgView).gone();
        }

        TextView textView = (TextView) aq.id(incId).getView().findViewById(R.id.tv_name);
        if (name.isEmpty()) {
            aq.id(textView).visibility(View.GONE);
        } else {
            aq.id(textView).text(name);
        }

        aq.id(incId).visibility(visibility);
    }


    /**
     * With a preorder store, only order shows among order, earn, feedback and stamp. Without one,
     * order is hidden and stamp appears only when stampPoints is above 0; at 0 it stays GONE as
     * populateView left it.
     */
    private void showOrderButton() {
        Store orderStore = MerchantHelperUtil.getSpecificFeatureStore(brand, getString(R.string.feature_preorder));
        if (orderStore != null) {
            aq.id(R.id.inc_order).visible();
            aq.id(R.id.inc_earn).gone();
            aq.id(R.id.inc_feedback).gone();
            aq.id(R.id.inc_stamp).gone();
        } else {
            aq.id(R.id.inc_order).gone();
            if (brand.getStampPoints() > 0)
                aq.id(R.id.inc_stamp).visible();
        }
    }

    /**
     * Each of these three methods looks up the store for its own feature string and shows its
     * button only when that store exists.
     */
    private void showQueueButton() {
        Store queueStore = MerchantHelperUtil.getSpecificFeatureStore(brand, getString(R.string.feature_queuing));
        if (queueStore != null) {
            aq.id(R.id.inc_queue).visible();
        } else {
            aq.id(R.id.inc_queue).gone();
        }
    }

    private void showReserveButton() {
        Store reserveStore = MerchantHelperUtil.getSpecificFeatureStore(brand, getString(R.string.feature_chope));
        if (reserveStore != null) {
            aq.id(R.id.inc_reservation).visible();
        } else {
            aq.id(R.id.inc_reservation).gone();
        }
    }

    private void showOkiBook() {
        Store reserveStore = MerchantHelperUtil.getSpecificFeatureStore(brand, getString(R.string.feature_okibook));
        if (reserveStore != null) {
            aq.id(R.id.inc_okibook).visible();
        } else {
            aq.id(R.id.inc_okibook).gone();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook login results are passed to the shared callback manager. A result with any
        // request code then refreshes the profile, which leads to a brand refetch.
        if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
            AQUtility.debug("facebook connect", "activity");
            MainApplication.getFacebookCallbackManager().onActivityResult(requestCode, resultCode, data);
        }

        refreshProfile();
    }

    private void initData() {
        Intent intent = getIntent();
        // Brand, membership and store arrive as Serializable extras and may each be null.
        brand = ((Brand) intent.getSerializableExtra("brand"));
        membership = ((Membership) intent.getSerializableExtra("membership"));
        brandId = intent.getLongExtra("brandId", 0);
        fromStaff = intent.getBooleanExtra("fromStaff", false);
        store = (Store) intent.getSerializableExtra("store");
        showReferral = getBoolean("showReferral",false);
        // setPageName is skipped when brand is null, because the exception is swallowed.
        try {
            String pageName = getString(R.string.page_name_brand_detail);
            setPageName(pageName + " " + brand.getName());
        } catch (Exception e) {
        }

        try {
            pushNotification = (PushNotification) intent.getSerializableExtra("pushNotification");
        } catch (Exception e) {
        }


        // A brand passed in takes precedence over the brandId extra.
        if (brand != null) {
            brandId = brand.getId();
        }

        // Staff launches skip this fallback, so their membership stays whatever the intent gave,
        // possibly null.
        if (membership == null && !fromStaff) {
            membership = ProfileManager.getDefault().getProfile().getMembership(brandId);
        }

        ProfileManager.getDefault().getProfile().getEmail();

    }

    private void initToolbar() {
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The up arrow is routed through onOptionsItemSelected to onBackPressed.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // If the font asset fails to load, the collapsed title keeps its default typeface.
        try {
            Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
            collapsingToolbar.setCollapsedTitleTypeface(myTypeface);
        } catch (Exception e) {
        }

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up goes through onBackPressed, so it also sets RESULT_OK.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs from init, membershipCb and profileCallback. A null membership throws inside the try
     * and is only logged, which leaves the old numbers on screen. After that it may show the
     * push-notification dialog.
     */
    private void initMembership(Membership membership) {

        try {
            aq.id(R.id.tv_merchant_points_num).text(membership.getPoints() + "");
            // changeTextToPlural gets the raw count, so the unit label agrees with the number, for
            // example 1 against 5 points.
            aq.id(R.id.tv_merchant_points_text).text(StringUtil.changeTextToPlural(membership.getPoints(), getResources().getString(R.string.point_unit)));
            aq.id(R.id.tv_merchant_checkin_num).text(membership.getCheckins() + "");
        } catch (Exception e) {
            AQUtility.debug("init membership", e);
        }

        if (pushNotification != null) {
            String type = pushNotification.getType();

            // Only notification types containing "cancel" get the dialog; other types are left
            // pending.
            if (type != null && type.contains("cancel")) {

                String msg = pushNotification.getMsg();

                // English uses getMsg and every other language uses getMsg_zh.
                if (!HelperUtil.isEnglish()) {
                    msg = pushNotification.getMsg_zh();
                }

                // prepare the alert box
                AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
                alertbox.setTitle(getString(R.string.attention));
                alertbox.setMessage(msg);

                alertbox.setPositiveButton(getString(R.string.order_again),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Order again starts the same chain as the order button.
                                ajaxExistingOrder();
                                dialog.dismiss();
                            }
                        });

                alertbox.setNegativeButton(getString(R.string.cancel_button),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                alertbox.show();
                // Cleared so that later calls from profileCallback do not show the dialog again.
                pushNotification = null;
            }

        }
    }

    /**
     * Called from brandCb with the freshly parsed brand. It draws the header, sets the visibility
     * of the membership sections, and then builds the buttons through initView.
     */
    private void initBrand(Brand brand) {
        try {
            loadBackdrop(brand);
        } catch (Exception e) {
            AQUtility.debug("Brand problem Image", e);
        }

        String checkInMark = "+" + brand.getCheckinPoints();


        try {
            collapsingToolbar.setTitle(brand.getName());
            aq.id(R.id.tv_merchant_title).text(brand.getName());

        } catch (Exception e) {
            AQUtility.debug("Brand problem", e);
        }

        // A section is hidden when its count is below 1, for example 0 check-ins. It is made
        // invisible rather than gone, so the layout keeps its space. With no membership, the
        // sections keep their last state.
        if (membership != null) {
            //hide section when no data
            if (membership.getCheckins() < 1) {
                aq.id(R.id.ll_merchant_points_checkin).invisible();
            } else {
                aq.id(R.id.ll_merchant_points_checkin).visible();
            }
            if (membership.getPoints() < 1) {
                aq.id(R.id.ll_merchant_points_area).invisible();
            } else {
                aq.id(R.id.ll_merchant_points_area).visible();
            }
        }
        initView();
    }

    /**
     * The cover prefers the landscape image and falls back to wide. If both are missing, the null
     * dereference is caught and the spinner is hidden, so it never spins forever. On success, the
     * spinner is hidden only once Glide delivers the drawable.
     */
    private void loadBackdrop(Brand brand) {
        try {
            Image logo = brand.getImage("logo");
            Image landscape = brand.getImage("landscape");
            Image wide = brand.getImage("wide");
            aq.id(R.id.iv_merchant_detail_logo).glide(logo);
            Uri uri = landscape != null ? landscape.getUri() : wide.getUri();
            Glide.with(this)
                    .load(uri)
                    .into(
                            new GlideDrawableImageViewTarget(aq.id(R.id.iv_merchant_cover).getImageView()) {
                                @Override
                                public void onResourceReady(GlideDrawable resource, GlideAnimation animation) {
                                    super.onResourceReady(resource, animation);
                                    aq.id(R.id.pb_merchant_cover).gone();
                                }
                            });
        } catch (Exception e) {
            aq.id(R.id.pb_merchant_cover).gone();
        }
    }

    /**
     * ProfileManager calls profileCallback on this activity when the refresh finishes.
     */
    private void refreshProfile() {
        ProfileManager.getDefault().refresh(this);
        tab = 0;
    }

    /**
     * Called by LikeDialog once the like's points are given, so the page shows the new points.
     */
    @Override
    public void refreshFromLike(boolean likeSuccess) {
        refreshProfile();
    }

    /**
     * The id comes from the loaded brand when there is one, otherwise from brandId. The cache
     * value is passed straight to the request; every caller passes -1. The reply goes to brandCb
     * by name.
     */
    private void ajaxBrand(long cache) {

        Long id = brandId;
        if (brand != null) {
            id = brand.getId();
        }
        AQUtility.debug("Brand id", id);
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/reward/brand/" + id + ".json");
        aq.auth(ah).progress(R.id.progress).ajax(url, JSONObject.class, cache, this, "brandCb");
    }


    /**
     * Without a brand, it just fetches one. Otherwise it redraws points from the fresh profile,
     * stores the new membership so the next fragment gets it, then refetches the brand, which
     * rebuilds the page with tab 0.
     */
    @Override
    public void profileCallback(Profile profile) {
        if (brand == null) {
            ajaxBrand(-1);
        } else {
            AQUtility.debug("refreshing profile");
            initMembership(profile.getMembership(brand.getId()));
            membership = profile.getMembership(brand.getId());
            ajaxBrand(-1);
        }
    }

    /**
     * A null json means the request failed, and the status error is shown as a toast. On success,
     * the fragment is replaced rather than added, so repeated refreshes leave one
     * BrandDetailFragment built from the current brand, membership, store and tab.
     */
    public void brandCb(String url, JSONObject json, AjaxStatus status) {


        AQUtility.debug("brand cb", json);

        ah.isUserVendor();

        if (json != null) {
            brand = (Data.transform(Brand.class, json.optJSONObject("data")));
            initBrand(brand);

            getSupportFragmentManager().beginTransaction().replace(R.id.fl_merchant_detail, BrandDetailFragment.newInstance(brand, membership, store, tab)).commit();


        } else {
            showToast(status.getError());
        }
    }

    /**
     * Used only on the vendor path; the reply goes to membershipCb.
     */
    private void ajaxMembership() {
        String url = SECURE + URLRecords.MEMBERSHIP_URL;
        aq.progress(R.id.progress).auth(ah).ajax(url, JSONObject.class, -1, this, "membershipCb");
    }

    /**
     * Indexes memberships by brand id, with a later duplicate winning. If no entry matches
     * brandId, membership becomes null and initMembership only logs. The brand fetch runs either
     * way after a successful reply.
     */
    public void membershipCb(String url, JSONObject json, AjaxStatus status) {
        AQUtility.debug("membership cb", json);

        if (json != null) {
            List<Membership> memberships = Data.transform(Membership.class, json.optJSONArray("data"));
            Map<Long, Membership> mMembership = new HashMap<Long, Membership>();
            for (Membership membership : memberships) {
                mMembership.put(membership.getBrandId(), membership);
            }

            membership = mMembership.get(brandId);
            initMembership(membership);

            ajaxBrand(-1);

        } else {
            showToast(status.getError());
        }
    }

    /**
     * The progress dialog stays open across ajaxExistingOrderCb and, when reached, ajaxMenuCb.
     */
    private void ajaxExistingOrder() {
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/menu/order.json?groupId=1000");
        pDialog = getProgressDialog();
        pDialog.show();
        aq.auth(ah).get(url, null, JSONObject.class, this, "ajaxExistingOrderCb");
    }

    /**
     * If the user has an order, the first one opens in OrderDetailActivity. Otherwise the preorder
     * store's menu is checked, and pDialog is left open for ajaxMenuCb to close. With no such
     * store, the chain ends here.
     */
    public void ajaxExistingOrderCb(String url, JSONObject json, AjaxStatus status) {
        if (json != null) {
            JSONArray jData = json.optJSONArray("data");
            if (jData != null && jData.length() > 0) {
                pDialog.dismiss();
                Order order = Data.transform(Order.class, jData).get(0);
                OrderDetailActivity.start(this, order);
            } else {
                Store orderStore = MerchantHelperUtil.getSpecificFeatureStore(brand, "preorder");
                if (orderStore != null) {
                    String locationLine="";
                    try{
                        locationLine = orderStore.getLocation().getLine();
                    }catch (Exception e){}
                    // The tracked label is the brand name, store name and location line; the line
                    // is left empty if the location lookup throws.
                    TrackerUtil.trackEvent(getString(R.string.event_category_button), getString(R.string.event_action_merchant_reserve), brand.getName() + " " + orderStore.getName() + " "+locationLine);
                    ajaxMenu(orderStore.getId());
                } else {
                    pDialog.dismiss();
                }
            }

        } else {
            pDialog.dismiss();
            AlertUtil.showAlert(this, getString(R.string.attention), status.getError());
        }
    }

    /**
     * The available=true query asks for the store's menu.
     */
    private void ajaxMenu(long storeId) {

        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/menu/store/" + storeId + ".json?available=true");
        AQUtility.debug("ajaxMenu url", url);
        aq.ajax(url, JSONObject.class, -1, this, "ajaxMenuCb");
    }

    public void ajaxMenuCb(String url, JSONObject json, AjaxStatus status) {
        AQUtility.debug("ajaxMenuCb", json);
        // Dismissed first, so the dialog closes whatever the response holds.
        pDialog.dismiss();
        if (json != null) {
            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                Store s = Data.transform(Store.class, data);
                // At least one category opens the order menu for the preorder store, looked up
                // again from brand. Zero categories shows a toast instead.
                if(s.getCategories().size()>0){
                    OrderMenuActivity.start(this, MerchantHelperUtil.getSpecificFeatureStore(brand, "preorder").getId());
                }else{
                    showToast(getString(R.string.no_items_available));
                }
            }
        } else {
            AQUtility.debug("network failure");
        }
    }

    /**
     * Opens the store list for booking. The booking, queue, feedback and reserve handlers send the
     * same brand and membership and differ only in the flag they set.
     */
    public void okibookClicked(final View v) {
        Intent intent = new Intent(this,StoreListActivity.class);
        intent.putExtra("brand",brand);
        intent.putExtra("membership", membership);
        intent.putExtra("fromOkiBook", true);
        startActivity(intent);
    }


    public void queueClicked(final View v) {
        Intent intent = new Intent(this,StoreListActivity.class);
        intent.putExtra("brand",brand);
        intent.putExtra("membership", membership);
        intent.putExtra("fromQueue", true);
        startActivity(intent);
    }

    /**
     * Removes any fragment tagged "dialog" before showing, so only one dialog with that tag
     * exists. Adding the transaction to the back stack lets back close it. earnClicked and
     * showReferral follow the same pattern.
     */
    public void stampClicked(final View v) {
        TrackerUtil.trackEvent(getString(R.string.event_category_button), getString(R.string.event_action_merchant_reserve), brand.getName());
        DialogFragment dialogFragment = StampDialog.newInstance(brand,membership);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        dialogFragment.show(ft, "dialog");
    }

    /**
     * Same chain as order again in the cancel dialog.
     */
    public void orderClicked(final View v) {
        ajaxExistingOrder();
    }

    public void feedBackClicked(final View v) {
        Intent intent = new Intent(this,StoreListActivity.class);
        intent.putExtra("brand",brand);
        intent.putExtra("membership", membership);
        intent.putExtra("fromFeedBack", true);
        startActivity(intent);

    }

    public void reserveClicked(final View v) {
        TrackerUtil.trackEvent(getString(R.string.event_category_button), getString(R.string.event_action_merchant_reserve), brand.getName());
        Intent intent = new Intent(this,StoreListActivity.class);
        intent.putExtra("brand",brand);
        intent.putExtra("membership", membership);
        intent.putExtra("fromReserve", true);
        startActivity(intent);
    }

    public void earnClicked(final View v) {
        DialogFragment dialogFragment = BrandDetailDialog.newInstance(brand,membership);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        dialogFragment.show(ft, "dialog");
    }


    /**
     * Only alpha is animated, so the hidden controls still take space and can still get touches.
     * Hiding takes 300 ms and showing takes 400 ms.
     */
    public void hideControl(boolean hide){
        View view = aq.id(R.id.ll_merchant_controls).getView();
        if(hide){
            view.animate().alpha(0.0f).setDuration(300);
        }else{
            view.animate().alpha(1.0f).setDuration(400);
        }
    }

    /**
     * Does nothing when show is false. initView calls it with the launch flag.
     */
    public void showReferral(boolean show){
        if(show){
            DialogFragment dialogFragment = ReferralDialog.newInstance(brand);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            dialogFragment.show(ft, "dialog");
        }
    }

    /**
     * Sends brandId and type refer as request parameters, with a progress dialog during the call;
     * the reply goes to referralCb.
     */
    public void ajaxReferral() {

        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/reward/activity.json");

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("brandId", brand.getId());
        params.put("type", "refer");
        aq.auth(ah).progress(getProgressDialog()).ajax(url, params, JSONObject.class, this, "referralCb");
    }

    public void referralCb(String url, JSONObject json, AjaxStatus status) {

        AQUtility.debug("referral cb", json);

        if (json != null) {
            JSONObject data = json.optJSONObject("data");
            // GiftSummary is built from the data object, which may be null if the reply has no
            // data.
            GiftSummary gs = new GiftSummary(data);

            showActionIntent(gs);

        } else {
            showToast(status.getError());
        }
    }

    /**
     * The subject template gets the brand name. The body template gets the brand name and then the
     * gift link, in that order, so the string resources must keep that placeholder order.
     */
    private void showActionIntent(GiftSummary gs){

        String subject = String.format(getString(R.string.here_a_free_gift_for_you),brand.getName());
        String body = String.format(getString(R.string.i_want_to_share_you_a_special_gift),brand.getName(),gs.getLink());

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_title)));
    }

    @Override
    public void onBackPressed() {
        // Set before finishing, so the caller gets RESULT_OK for both the back key and the up
        // arrow.
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }
}
