/*
 * Shows a pull-to-refresh list of stores near the device, with a search panel from a child
 * fragment laid over it. init wires the search bar, close button and search icon, builds the list,
 * and then either fetches right away or first asks for location permission;
 * onRequestPermissionsResult resumes the fetch once the helper reports success. ajaxSearch sends
 * either the search parameters held by the NearbySearchManager singleton or the current
 * coordinates, and searchCb fills the adapter while keeping the unfiltered result in storeList, so
 * resetData can bring it back after a search is cleared. Row and feature-button clicks reach
 * itemClicked and featureClicked through method-name strings, and these open brand, join, order,
 * queue or web screens.
 */
package com.elvovia.sodacard.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;
import com.elvovia.data.Brand;
import com.elvovia.data.Campaign;
import com.elvovia.data.Membership;
import com.elvovia.data.Store;
import com.elvovia.location.LocationManager;
import com.elvovia.manager.NearbySearchManager;
import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.activity.BrandDetailActivityV2;
import com.elvovia.sodacard.activity.ClaimGiftActivity;
import com.elvovia.sodacard.activity.JoinNowActivity;
import com.elvovia.sodacard.activity.OrderDetailActivity;
import com.elvovia.sodacard.activity.OrderMenuActivity;
import com.elvovia.sodacard.activity.QueuingActivity;
import com.elvovia.sodacard.activity.SearchFilterLocationActivity;
import com.elvovia.sodacard.activity.WebviewActivity;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.sodacard.interfaces.EnumObjects;
import com.elvovia.ui.DataRecyclerViewAdapter;
import com.elvovia.util.MerchantHelperUtil;
import com.elvovia.util.PermissionHelper;
import com.elvovia.util.PrefUtility;
import com.elvovia.util.TrackerUtil;
import com.elvovia.util.WifiUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields aq, act, ah and SECURE used below are not declared in this class, so they come from
 * the superclass chain.
 */
public class NearbyFragment2 extends BaseFragment {
    /**
     * Matched in onRequestPermissionsResult to tell this fragment's location request apart from
     * any other permission result.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1001;

    private static int NUM_COLUMNS = 2;
    public static final int EXPLORE_REQUEST_CODE = 500;
    private SwipeRefreshLayout swipeRefreshLayout;
    private NearbyFragment2.SearchAdapter searchAdapter;
    private List<String> validFeatureList = new ArrayList<>();
    /**
     * Set only when init can fetch at once; it stays null on the permission-request path, which is
     * why onDestroy checks it before stopping.
     */
    private LocationManager lm;
    private PermissionHelper locationPermissionHelper;
    public RecyclerView recyclerView;
    private RelativeLayout filterContainer;
    /**
     * Request code handed to the search fragment with setTargetFragment, linking it back to this
     * fragment.
     */
    public static final int NEARBY_CODE = 10101;
    private NearbySearchFragment searchFragment;
    /**
     * Tag under which the search fragment is added to the fragment manager.
     */
    public static String SEARCH_TAG = "nearby.search.tag";
    private EditText txtKeywords;
    /**
     * Last result fetched without active search parameters; resetData puts it back into the
     * adapter when the search is closed.
     */
    private List<Store> storeList;

    private Spinner spinner;
    @Override
    protected int getContainerView() {
        return R.layout.fragment_explore_list;
    }

    @Override
    protected void init() {
        setPageName(getString(R.string.page_name_home_nearby));
        locationPermissionHelper = new PermissionHelper(Manifest.permission.ACCESS_FINE_LOCATION, LOCATION_PERMISSION_REQUEST_CODE);
        String[] values = getResources().getStringArray(R.array.feature_list);
        validFeatureList.addAll(Arrays.asList(values));
        // The search fragment is created once and kept for the fragment's life; search() only
        // toggles its visibility.
        searchFragment = NearbySearchFragment.newInstance();
        searchFragment.setTargetFragment(NearbyFragment2.this, NEARBY_CODE);
        // Adding and hiding happen in one transaction with no back-stack entry, so Back never
        // removes the panel itself, only the later show entries.
        getFragmentManager().beginTransaction().add(R.id.fl_nearby_search, searchFragment, SEARCH_TAG)
                .hide(searchFragment)
                .commit();
        // Starts empty, so a resetData call before the first response gives the adapter an empty
        // list.
        storeList = new ArrayList<>();
        // on search bar click
        aq.id(R.id.et_nearby_search).getEditText().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch( View view, MotionEvent motionEvent ) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    search(true);
                }
                // Returning false lets the EditText still handle the touch, so it takes focus and
                // opens the keyboard. Only the lift of a tap commits a show transaction with its own
                // back-stack entry.
                return false;
            }
        });

        aq.id(R.id.ib_nearby_search_close).getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // The manager is cleared and reset before resetData runs, because resetData
                // branches on the manager's hasData state to choose between restoring storeList
                // and keeping the result label.
                NearbySearchManager.getInstance().clearKeyword();
                aq.id(R.id.et_nearby_search).text("");
                NearbySearchManager.getInstance().reset();
                resetData();
                // search(false) hides the panel and closes the keyboard with no back-stack entry.
                search(false);
            }
        });

        // on search icon click
        aq.id(R.id.iv_nearby_search).getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                NearbyFragment2.this.search(true);
            }
        });

        searchAdapter = new NearbyFragment2.SearchAdapter();
        filterContainer = (RelativeLayout) aq.id(R.id.rl_filter_container).getView();

        recyclerView = (RecyclerView) aq.id(R.id.rv_list).getView();
        swipeRefreshLayout = (SwipeRefreshLayout) aq.id(R.id.swipe).getView();
        aq.id(R.id.rl_filter).clicked(this, "filterClicked");
        // A single vertical column; the spacing between rows comes from SpacesItemDecoration.
        final LinearLayoutManager manager = new LinearLayoutManager(act);
        recyclerView.setLayoutManager(manager);

        // Dimension resolved to pixels once and used for every side the decoration pads.
        int space = getResources().getDimensionPixelSize(R.dimen.offse_5dp);
        recyclerView.addItemDecoration(new SpacesItemDecoration(space));
        recyclerView.setAdapter(searchAdapter);
        // Pull-to-refresh calls pulled(), which refetches without the connectivity check that
        // getData makes.
        aq.id(R.id.swipe).pulled(this, "pulled");
        // The empty view shows until the first response replaces it.
        showEmptyView(EnumObjects.DataStatusMode.NO_DATA);
        AQUtility.debug("permission", PermissionHelper.havePermission(act, Manifest.permission.ACCESS_FINE_LOCATION));
        // Below API 23, permissions are granted at install, so the fetch can start at once; on
        // newer versions it also starts at once when fine location is already held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || PermissionHelper.havePermission(act, Manifest.permission.ACCESS_FINE_LOCATION)) {
            lm = LocationManager.getInstance();
            lm.onStart();
            getData();
        } else {
            // Otherwise the fetch waits: updateLocation asks for the permission, and
            // onRequestPermissionsResult calls getData when it is granted.
            updateLocation();
        }
        AQUtility.debug("device version", Build.VERSION.SDK_INT);
        initKeywords();
    }

    /**
     * Hooks the keyboard's Done action to the search panel; the text watcher does nothing.
     */
    private void initKeywords() {
        txtKeywords = aq.id(R.id.et_nearby_search).getEditText();
        txtKeywords.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence charSequence, int i, int i1, int i2 ) {

            }

            @Override
            public void onTextChanged( CharSequence charSequence, int i, int i1, int i2 ) {

            }

            @Override
            public void afterTextChanged( Editable editable ) {

            }
        });
        txtKeywords.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction( TextView textView, int i, KeyEvent keyEvent ) {
                // Only the Done action runs a search. The keyword is stored in the manager before
                // doSearch is called, and returning false lets the platform's default Done
                // handling still run.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    // do search
                    NearbySearchManager.getInstance().setKeyword(txtKeywords.getText().toString());
                    searchFragment.doSearch();

                }
                return false;
            }
        });
    }

    /**
     * Asks for the permission and starts a location request straight after, without waiting for
     * the user's answer.
     */
    private void updateLocation() {
        // if permission is off
        locationPermissionHelper.checkPermission(NearbyFragment2.this);
        LocationManager.getInstance().startRequest();
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AQUtility.debug("request is", Arrays.toString(grantResults));
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // Only a helper result of 0 starts the spinner and the fetch; any other result leaves
            // the empty view in place.
            if (locationPermissionHelper.handleRequestResult(act, grantResults) == 0) {
                loading(true);
                getData();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AQUtility.debug("explore list on resume");
        try {
            // Rows read membership points from ProfileManager each time they bind, so rebinding on
            // resume shows points that changed on other screens. Any exception here is swallowed.
            searchAdapter.notifyDataSetChanged();
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        // The location updates that init started end with the screen.
        if (lm != null) lm.onStop();
        super.onDestroy();
    }

    /**
     * Posting to the layout's message queue lets this be called from init before layout and from
     * network callbacks alike; the refreshing state is applied when the runnable runs.
     */
    private void loading( final boolean loading ) {
        aq.id(R.id.swipe).getView().post(new Runnable() {
            @Override
            public void run() {
                aq.id(R.id.swipe).refreshing(loading);
            }
        });
    }

    /**
     * Entry point for the first load, the permission grant and the empty-view retry; with no
     * connection it shows the offline state and stops the spinner instead of sending a request.
     */
    public void getData() {
        if (WifiUtility.isInternetConnected(getActivity())) {
            ajaxSearch();
        } else {
            showEmptyView(EnumObjects.DataStatusMode.NO_INTERNET);
            loading(false);
        }
    }

    public void pulled() {
        AQUtility.debug("pulled");
        ajaxSearch();
    }

    /**
     * Builds and sends the store search. Any exception while reading the location is swallowed and
     * counts as no fix, so the coordinates stay 0.0 and 0.0.
     */
    private void ajaxSearch() {
        loading(true);
        Location location = null;
        try {
            location = LocationManager.getInstance().getBestLocation();
        } catch (Exception ex) {
        }
        double latitude = 0.0, longitude = 0.0;
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        // In dev mode the coordinates are forced to zero whatever the device fix is.
        if (PrefUtility.isDev()) {
            latitude = 0.00000;
            longitude = 0.00000;
        }
        String url = SECURE + "/api/v1/reward/store.json";
        Map<String, Object> params = new HashMap<>();
        // With active search parameters, the manager's map is sent as is and the device
        // coordinates are not added; otherwise only latitude and longitude go out. groudId is put
        // in both cases.
        if (NearbySearchManager.getInstance().hasData()) {
            params = NearbySearchManager.getInstance().getSearchParameter();
        } else {
            params.put("latitude", latitude);
            params.put("longitude", longitude);
        }
        params.put("groudId", 1000);
        url = URLRecords.addUrlLocale(url);
        AQUtility.debug("URL Params", params);
        aq.auth(ah).get(url, params, JSONObject.class, -1, this, "searchCb");
    }

    /**
     * A null json means the request failed: the offline view is shown along with the AjaxStatus
     * error. An empty data array shows NO_DATA and does not call setData, so the adapter keeps its
     * earlier rows.
     */
    public void searchCb( String url, JSONObject json, AjaxStatus status ) {
        AQUtility.debug("search cb", json);
        AQUtility.debug("search url", url);
        loading(false);
        if (json != null) {
            JSONArray array = json.optJSONArray("data");
            List<Store> tmp = Data.transform(Store.class, array);
            // storeList is replaced only by unfiltered results, so a filtered search never
            // overwrites what resetData restores.
            if (!NearbySearchManager.getInstance().hasData()) {
                storeList = tmp;
            }
            if (tmp.size() > 0) {
                searchAdapter.setData(tmp);
                showEmptyView(EnumObjects.DataStatusMode.HAS_DATA);
            } else {
                showEmptyView(EnumObjects.DataStatusMode.NO_DATA);
            }
        } else {
            showEmptyView(EnumObjects.DataStatusMode.NO_INTERNET);
            act.showToast(status.getError());
        }
    }

    /**
     * Retry from the empty view goes through getData, so the connectivity check runs again.
     */
    public void noDataClicked( View view ) {
        getData();
    }

    public void locationSearchClicked( View view ) {
        AQUtility.debug("location search clicked");
        AQUtility.debug("locaiton clicked");
        SearchFilterLocationActivity.start(act);
    }


    /**
     * true shows the panel and pushes a back-stack entry, so Back reverses the show and hides it
     * again; false hides it directly and closes the keyboard without an entry. The spinner is
     * stopped first in both cases.
     */
    public void search( boolean isFocused ) {
        AQUtility.debug("search focused");
        loading(false);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        // Custom animations only apply to operations added after this call, so it must come before
        // show or hide.
        fragmentTransaction.setCustomAnimations(R.anim.anim_expand, R.anim.anim_collapse);
        if (isFocused) {
            fragmentTransaction.show(searchFragment);
            fragmentTransaction.addToBackStack(null);

        } else {
            fragmentTransaction.hide(searchFragment);
            closeKeyboard();
        }
        fragmentTransaction.commit();
    }

    /**
     * Needs the fragment attached and its view created, since it reads the activity's input
     * service and the view's window token.
     */
    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * The row's tag is the Store set in drawView. A member goes to the brand page; a non-member
     * goes to the join flow when the brand has a reward, and otherwise to the brand page with a
     * null membership.
     */
    public void itemClicked( View view ) {
        AQUtility.debug("feature clicked");
        Store store = (Store) view.getTag();
        Membership membership = ProfileManager.getDefault().getProfile().getMembership(store.getBrandId());
        if (membership != null) {
            proceedMerchantPage(store.getBrand(), membership);
        } else {
            if (MerchantHelperUtil.hasReward(store.getBrand())) {
                proceedJoinView(store);
            } else {
                proceedMerchantPage(store.getBrand(), membership);
            }
        }
    }

    /**
     * membership may be null here, when a non-member opens a brand without a reward.
     */
    private void proceedMerchantPage( Brand brand, Membership membership ) {
        Intent intent = new Intent(getActivity(), BrandDetailActivityV2.class);
        intent.putExtra("brand", brand);
        intent.putExtra("membership", membership);
        act.startActivity(intent);
    }

    /**
     * A brand with a welcome campaign opens the gift-claim screen carrying that campaign;
     * otherwise it opens the plain join screen. Both get the brand.
     */
    private void proceedJoinView( Store store ) {
        Campaign campaign = store.getBrand().getWelcomeCampaign();
        Intent join;
        if (campaign != null) {
            join = new Intent(getActivity(), ClaimGiftActivity.class);
            join.putExtra("campaign", campaign);
        } else {
            join = new Intent(getActivity(), JoinNowActivity.class);
        }
        join.putExtra("brand", store.getBrand());

        startActivity(join);
    }


    /**
     * Reads the Store and the integer feature_key that drawView tagged onto the button. Keys 1, 4,
     * 5 and 6 open a link from the store through webActivity, key 2 starts pre-ordering and key 3
     * opens the queue. The analytics event is sent after the switch with the action chosen there,
     * or an empty action for any other key.
     */
    public void featureClicked( View view ) {
        final Store store = (Store) view.getTag();
        final int feature_key = (Integer) view.getTag(R.string.feature_key);
        String action = "";
        String category = getString(R.string.event_category_button);
        // Building the label requires the store's brand to be non-null; a missing location adds
        // an empty line.
        String label = store.getBrand().getName() + " " + store.getName() + " " + (store.getLocation() != null ? store.getLocation().getLine() : "");
        switch (feature_key) {
            case 1:
                action = getString(R.string.event_action_nearby_chope);
                String url = store.getLink(getString(R.string.feature_chope)).getUrl();
                webActivity(url);
                break;
            case 2:
                action = getString(R.string.event_action_nearby_preorder);
                // The parent fragment must be a LoyaltyTabFragment. An order already in progress
                // opens its detail; otherwise the store's menu is fetched first.
                LoyaltyTabFragment fragment = (LoyaltyTabFragment) getParentFragment();
                // For example, with an order already held by the parent, tapping pre-order on any
                // store opens that order instead of a new menu.
                if (fragment.getCurrentOrder() != null) {
                    OrderDetailActivity.start(act, fragment.getCurrentOrder());
                } else {
                    ajaxMenu(store);
                }

                break;
            case 3:
                action = getString(R.string.event_action_nearby_queue);
                // The store is passed both as an object and by its id; the last argument is null.
                QueuingActivity.start(act, store, store.getId(), null);
                break;
            case 4:
                action = getString(R.string.event_action_nearby_deliveroo);
                url = store.getLink(getString(R.string.feature_deliveroo)).getUrl();
                webActivity(url);
                break;
            case 5:
                action = getString(R.string.event_action_nearby_okibook);
                url = store.getLink(getString(R.string.feature_okibook)).getUrl();
                webActivity(url);
                break;
            case 6:
                action = getString(R.string.event_action_nearby_foodpanda);
                url = store.getLink(getString(R.string.feature_foodpanda)).getUrl();
                webActivity(url);
                break;
        }
        TrackerUtil.trackEvent(category, action, label);
    }

    /**
     * TextUtils.isEmpty covers both null and "", so a link with no URL shows the toast instead of
     * opening a blank page.
     */
    private void webActivity( String url ) {
        if (!TextUtils.isEmpty(url)) {
            Intent webView = new Intent(act, WebviewActivity.class);
            webView.putExtra(WebviewActivity.URL_KEY, url);
            // Every page opened from this list sets the control flag to true.
            webView.putExtra(WebviewActivity.CONTROL_KEY, true);
            startActivity(webView);
        } else {
            act.showToast("Site is down, sorry for the inconvenience");
        }
    }


    /**
     * Asks for the store's menu limited to available items, adds the locale to the URL, and shows
     * the activity's progress dialog while the request runs.
     */
    private void ajaxMenu( Store store ) {
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/menu/store/" + store.getId() + ".json?available=true");
        AQUtility.debug("ajaxMenu url", url);
        aq.progress(act.getProgressDialog()).ajax(url, JSONObject.class, -1, this, "ajaxMenuCb");
    }

    /**
     * The menu screen opens only when the returned store has at least one category; a response
     * without a data object does nothing, and a failed request is only logged.
     */
    public void ajaxMenuCb( String url, JSONObject json, AjaxStatus status ) {
        AQUtility.debug("ajaxMenuCb", json);
        if (json != null) {
            JSONObject storeJson = json.optJSONObject("data");
            if (storeJson != null) {
                // Only this store's categories are checked; the menu screen is started with its id
                // and does not receive this parsed object.
                Store store = Data.transform(Store.class, storeJson);
                if (store.getCategories().size() > 0) {
                    OrderMenuActivity.start(act, store.getId());
                } else {
                    act.showToast(getString(R.string.no_items_available));
                }
            }
        } else {
            AQUtility.debug("network failure");
        }
    }

    /**
     * Binds each Store row: the text fields, gift and points blocks, cover and logo images, and a
     * row of feature buttons. The row click is set once per view in initView, and drawView rebinds
     * everything else on each bind.
     */
    private class SearchAdapter extends DataRecyclerViewAdapter<Store> {

        @Override
        protected int getItemLayout() {
            return R.layout.list_item_nearby;
        }

        @Override
        protected void drawView( View convertView, int variantPosition ) {
            Store store = get(variantPosition);
            Brand brand = store.getBrand();
            Membership membership = ProfileManager.getDefault().getProfile().getMembership(store.getBrandId());
            boolean hasMembership = membership != null;

            // The Store tag on the row is what itemClicked reads back.
            aq2.recycle(convertView).tag(store);
            aq2.id(R.id.tv_nearby_name).text(store.getName());

            // Rows are recycled, so each optional block sets both visibility and text in every
            // branch; a stale subtitle from an earlier store cannot show.
            if (brand.getSubtitle() != null && !brand.getSubtitle().isEmpty()) {
                aq2.id(R.id.tv_nearby_desc).visible();
                aq2.id(R.id.tv_nearby_desc).text(brand.getSubtitle());
            } else {
                aq2.id(R.id.tv_nearby_desc).gone();
                aq2.id(R.id.tv_nearby_desc).text("");
            }

            // The gift block shows only when the brand has a gift whose hint is non-null and
            // non-empty; every other case hides it.
            if (brand.getGift() != null) {
                if (brand.getGift().getHint() != null) {
                    if (!brand.getGift().getHint().isEmpty()) {
                        aq2.id(R.id.ll_nearby_gift).visible();
                        aq2.id(R.id.tv_nearby_gift_name).text(brand.getGift().getHint());

                    } else {
                        aq2.id(R.id.ll_nearby_gift).gone();
                    }
                } else {
                    aq2.id(R.id.ll_nearby_gift).gone();
                }
            } else {
                aq2.id(R.id.ll_nearby_gift).gone();
            }

            String details = "";

            // The district line comes from the location's hint; a missing location or hint leaves
            // details empty, which hides the line.
            if (store.getLocation() != null) {
                if (store.getLocation().getHint() != null) {
                    details = store.getLocation().getHint();
                }
            }

            if (!details.isEmpty()) {
                aq2.id(R.id.tv_nearby_discrict).text(details);
                aq2.id(R.id.tv_nearby_discrict).visible();
            } else {
                aq2.id(R.id.tv_nearby_discrict).text("");
                aq2.id(R.id.tv_nearby_discrict).gone();
            }
            // check reward and display points
            aq2.id(R.id.rl_nearby_info).gone();
            if (MerchantHelperUtil.hasReward(store.getBrand())) {
                aq2.id(R.id.rl_nearby_info).visible();
                // check membership
                if (hasMembership) {
                    // try to check points
                    if (membership.getPoints() > 0) {
                        aq2.id(R.id.tv_nearby_points).visible();
                        aq2.id(R.id.tv_nearby_points).text(membership.getPoints() + getString(R.string.pts));
                    } else {
                        aq2.id(R.id.tv_nearby_points).gone();
                    }
                } else {
                    aq2.id(R.id.tv_nearby_points).gone();
                }
            } else {

                aq2.id(R.id.rl_nearby_info).gone();
            }

            // The cover always comes from the brand's landscape image. A store logo, when present,
            // takes the place of the brand logo.
            Image cover = brand.getImage("landscape");
            aq2.id(R.id.iv_nearby_cover).glide(cover);

            Image logo = brand.getImage("logo");
            Image storeLogo = store.getImage("logo");

            if (storeLogo != null) {
                logo = storeLogo;
            }
            aq2.id(R.id.iv_nearby_logo).glide(logo);

            // check for valid features
            ((FlowLayout) aq2.id(R.id.flowLayout).getView()).removeAllViews();
            if (MerchantHelperUtil.getValidFeatureList(store).size() > 0) {
                // add the view into flowlayout
                for (String feature : MerchantHelperUtil.getValidFeatureList(store)) {
                    View v = LayoutInflater.from(convertView.getContext()).inflate(R.layout.list_item_feature, null);
                    // These params are replaced by the ones passed to addView below.
                    v.setLayoutParams(new com.wefika.flowlayout.FlowLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    ImageView imageView = (ImageView) v.findViewById(R.id.iv_item);
                    TextView textView = (TextView) v.findViewById(R.id.tv_item);
                    // The Store and feature_key tags are what featureClicked reads; the brand is
                    // tagged as well under brand_key.
                    aq2.id(v).tag(store);
                    aq2.id(v).tag(R.string.brand_key, brand);

                    int imageId = 0;
                    int bgId = 0;
                    String text = "";
                    double discount = 0;

                    if (feature.contains(getString(R.string.feature_chope))) {

                        text = getString(R.string.book_a_table);
                        aq2.id(v).tag(R.string.feature_key, 1).clicked(NearbyFragment2.this, "featureClicked");
                        imageId = R.drawable.reserve_ic;
                        bgId = R.drawable.shape_rounded_curvy_yellow;
                    } else if (feature.contains(getString(R.string.feature_preorder))) {
                        bgId = R.drawable.shape_rounded_curvy_red;
                        text = getString(R.string.pre_order);
                        aq2.id(v).tag(R.string.feature_key, 2).clicked(NearbyFragment2.this, "featureClicked");
                        imageId = R.drawable.nearby_preorder_ic;
                    } else if (feature.contains(getString(R.string.feature_queuing))) {
                        bgId = R.drawable.shape_rounded_curvy_orange;
                        text = getString(R.string.view_the_queue);
                        imageId = R.drawable.nearby_queue_ic;
                        aq2.id(v).tag(R.string.feature_key, 3).clicked(NearbyFragment2.this, "featureClicked");
                    } else if (feature.contains(getString(R.string.feature_deliveroo))) {
                        bgId = R.drawable.shape_rounded_curvy_green;
                        text = getString(R.string.order_online_delivery);
                        imageId = R.drawable.nearby_deliveroo_ic;
                        aq2.id(v).tag(R.string.feature_key, 4).clicked(NearbyFragment2.this, "featureClicked");
                    } else if (feature.contains(getString(R.string.feature_okibook))) {
                        // The discount is a fraction: 0.15 gives 15.0 and the label reads up to
                        // 15%. The int cast truncates, so 0.155 shows 15%. Zero falls back to the
                        // plain booking label.
                        discount = store.getDiscount() * 100;
                        AQUtility.debug("discount is" + store.getDiscount());
                        text = discount == 0 ? getString(R.string.book_now) : String.format(getString(R.string.book_with_upto), (int) discount + "%");
                        aq2.id(v).tag(R.string.feature_key, 5).clicked(NearbyFragment2.this, "featureClicked");
                        imageId = R.drawable.nearby_okibook_ic;
                        bgId = R.drawable.shape_rounded_curvy_black;
                    } else if (feature.contains(getString(R.string.feature_foodpanda))) {
                        imageId = R.drawable.nearby_foodpanda_ic;
                        text = getString(R.string.order_online_delivery);
                        aq2.id(v).tag(R.string.feature_key, 6).clicked(NearbyFragment2.this, "featureClicked");
                        bgId = R.drawable.shape_rounded_curvy_black;
                    }
                    aq2.id(imageView).gone();
                    aq2.id(v).background(bgId);
                    aq2.id(imageView).image(imageId);
                    aq2.id(textView).text(text);
                    // The button height is 53dp in pixels, for example 106 px at density 2.0. The
                    // margins below are raw pixels, not dp.
                    int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 53, getResources().getDisplayMetrics());
                    FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, px);
                    params.setMargins(5, 5, 5, 5);
                    ((FlowLayout) aq2.id(R.id.flowLayout).getView()).addView(v, params);
                }
            }
        }

        @Override
        protected void initView( View convertView ) {
            // Whole-row clicks go to itemClicked. They are bound once here, not in drawView,
            // because the row's Store tag is refreshed on every bind.
            aq2.recycle(convertView).clicked(NearbyFragment2.this, "itemClicked");
        }


    }

    /**
     * Pads every row on the left, right and top, and adds bottom padding only under the last row.
     * For example, with a space of 10 px, rows are 10 px apart and the list ends with 10 px below
     * the last one.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration( int space ) {
            this.space = space;
        }

        @Override
        public void getItemOffsets( Rect outRect, View view,
                                    RecyclerView parent, RecyclerView.State state ) {


            outRect.left = space;
            outRect.right = space;
            outRect.top = space;

            // Add bottom margin only for the last item
            if (parent.getChildPosition(view) == searchAdapter.getItemCount() - 1) {
                outRect.bottom = space;
            }
        }
    }

    /**
     * With no active search, the result label is hidden and the unfiltered storeList comes back;
     * with one still active, the current rows stay and the label stays visible.
     */
    public void resetData() {
        if (!NearbySearchManager.getInstance().hasData()) {
            aq.id(R.id.tv_search_result).gone();
            searchAdapter.setData(storeList);
        } else {
            aq.id(R.id.tv_search_result).visible();
        }
    }

    /**
     * Shows search results without touching storeList, so resetData can still restore the
     * unfiltered list afterwards.
     */
    public void setSearchData( List<Store> data ) {
        aq.id(R.id.tv_search_result).visible();
        searchAdapter.setData(data);
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
    }
}
