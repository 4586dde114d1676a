/*
 * Shows a pull-to-refresh list of brands near the user's location, with a search panel above it.
 * init builds the views, then either asks for location permission or starts location updates and
 * loads data at once. ajaxMerchantList sends the coordinates to the explore endpoint, and
 * merchantCb fills NearbyAdapter and switches the empty view through viewStatus. Each row is
 * tagged with a TagHolder. A row tap opens brand detail for members or a join or gift screen for
 * non-members, and a feature badge tap opens StoreListActivity with flags chosen by the badge's
 * type number. The row tapped last is kept in currentView, so updateUI can change that row when
 * the join screen returns RESULT_OK.
 */
package com.elvovia.sodacard.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvovia.base.AGQuery;
import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;
import com.elvovia.data.Brand;
import com.elvovia.data.Campaign;
import com.elvovia.data.Membership;
import com.elvovia.data.Store;
import com.elvovia.data.Tag;
import com.elvovia.location.LocationManager;
import com.elvovia.manager.NearbySearchManager;
import com.elvovia.manager.ProfileManager;
import com.elvovia.manager.StartupManager;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.activity.BrandDetailActivityV2;
import com.elvovia.sodacard.activity.ClaimGiftActivity;
import com.elvovia.sodacard.activity.JoinNowActivity;
import com.elvovia.sodacard.activity.StoreListActivity;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.sodacard.interfaces.EnumObjects;
import com.elvovia.ui.DataRecyclerViewAdapter;
import com.elvovia.util.MerchantHelperUtil;
import com.elvovia.util.PermissionHelper;
import com.elvovia.util.PrefUtility;
import com.elvovia.util.ViewUtil;
import com.elvovia.util.WifiUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;
import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class NearbyFragment extends BaseFragment {

    public static String SEARCH_TAG = "nearby.search.tag";

    /**
     * Request code for the join and claim-gift screens; onActivityResult reacts only to this code
     * when the result is RESULT_OK.
     */
    public static final int EXPLORE_REQUEST_CODE = 500;
    /**
     * Matched in onRequestPermissionsResult to tell the location permission reply apart from other
     * permission requests.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1001;

    private PermissionHelper locationPermissionHelper;
    /**
     * Assigned only in the branch of init that loads data at once, so it stays null when the
     * permission path is taken; onDestroy checks for that.
     */
    private LocationManager lm;

    private List<Tag> tagList;
    private List<String> validFeatureList = new ArrayList<>();

    private FlowLayout.LayoutParams flowLayoutParams;
    private FlowLayout.LayoutParams flowLayoutMatchParentParams;

    private static int NUM_COLUMNS = 2;

    /**
     * Created once in init and kept hidden in the fragment manager; search() only shows or hides
     * this same instance.
     */
    private NearbySearchFragment searchFragment;
    private RelativeLayout filterContainer;
    /**
     * Empty or offline placeholder; viewStatus makes it clickable so that a tap retries loading.
     */
    private LinearLayout noDataView;


    public RecyclerView rv;
    private SwipeRefreshLayout swipeRefreshLayout;

    public NearbyAdapter nearbyAdapter;

    private EditText txtKeywords;
    private Spinner spinner;

    /**
     * Row view and its holder from the last itemClicked, read later by updateUI once the join
     * screen returns.
     */
    private View currentView;
    private TagHolder currentTagHolder;

    @Override
    protected void init() {
        setPageName(getString(R.string.page_name_home_nearby));

        /** Create location request helper */
        locationPermissionHelper = new PermissionHelper(Manifest.permission.ACCESS_FINE_LOCATION, LOCATION_PERMISSION_REQUEST_CODE);

        tagList = StartupManager.getDefault().getTagList();

        String[] validFeatureArray = getResources().getStringArray(R.array.feature_list);
        validFeatureList.addAll(Arrays.asList(validFeatureArray));


        flowLayoutParams = new FlowLayout.LayoutParams(
                FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
        flowLayoutParams.setMargins(5, 5, 5, 5);
        flowLayoutMatchParentParams = new FlowLayout.LayoutParams(
                FlowLayout.LayoutParams.MATCH_PARENT, FlowLayout.LayoutParams.WRAP_CONTENT);
        flowLayoutMatchParentParams.setMargins(5, 5, 5, 5);

        // The search fragment is added hidden, so the first search() call only has to show it. The
        // commit runs asynchronously, after init returns.
        searchFragment = NearbySearchFragment.newInstance();

        this.getFragmentManager().beginTransaction()
                .add(R.id.fl_nearby_search, searchFragment, SEARCH_TAG)
                .hide(searchFragment)
                .commit();
        aq.id(R.id.rl_nearby_search).visible();
        aq.id(R.id.et_nearby_search).getEditText().clearFocus();
        // The listener fires on every touch event, not only on the press, so search(true) can run
        // several times per tap. It returns false so the EditText still handles the touch and
        // takes focus and the cursor.
        aq.id(R.id.et_nearby_search).getEditText().setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                search(true);

                return false;
            }
        });

        // The close button clears the stored keyword first; search(false) then hides the panel,
        // empties the field and resets the search manager.
        aq.id(R.id.ib_nearby_search_close).getView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NearbySearchManager.getInstance().clearKeyword();
                search(false);

            }
        });

        aq.id(R.id.iv_nearby_search).getView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                search(true);

            }
        });

        noDataView = (LinearLayout) aq.id(R.id.view_data).getView();
        filterContainer = (RelativeLayout) aq.id(R.id.rl_filter_container).getView();

        rv = (RecyclerView) aq.id(R.id.rv_list).getView();
        swipeRefreshLayout = (SwipeRefreshLayout) aq.id(R.id.swipe).getView();

        // AQuery binds these handlers by method name through reflection, so renaming pulled,
        // noDataClicked, itemClicked, featureClicked or merchantCb silently breaks the binding.
        aq.id(R.id.rl_filter).clicked(this, "filterClicked");
        RecyclerView.LayoutManager manager = new LinearLayoutManager(act);

        rv.setLayoutManager(manager);

        nearbyAdapter = new NearbyAdapter();

        // The gap is the dimension resource in pixels, and it is added on every side of each row
        // as SpacesItemDecoration sets out.
        rv.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.offse_5dp)));
        rv.setAdapter(nearbyAdapter);

        aq.id(R.id.swipe).pulled(this, "pulled");

        // The placeholder is shown before any request, so the screen is never blank while the
        // first load or the permission dialog is pending.
        viewStatus(EnumObjects.DataStatusMode.NO_DATA, noDataView);

        AQUtility.debug("permission", PermissionHelper.havePermission(act, Manifest.permission.ACCESS_FINE_LOCATION));
        // On Android 6.0 and later, runtime permission is needed. Without it, loading waits until
        // onRequestPermissionsResult reports a grant. Older versions, or an existing grant, start
        // location updates and fetch at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !PermissionHelper.havePermission(act, Manifest.permission.ACCESS_FINE_LOCATION)) {
            updateLocation();
        } else {
            lm = LocationManager.getInstance();
            lm.onStart();
            loading(true);
            getData();
        }


        AQUtility.debug("device version", android.os.Build.VERSION.SDK_INT);
        // The search field's editor listener is set up last, after the search fragment it calls
        // into has been created.
        initKeywords();
    }


    private void initKeywords() {
        txtKeywords = aq.id(R.id.et_nearby_search).getEditText();

        txtKeywords.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        // Only the IME "done" action runs a search. The text is stored in NearbySearchManager
        // before doSearch, so the search fragment reads the current keyword. Returning false
        // leaves the default handling of the action in place.
        txtKeywords.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    NearbySearchManager.getInstance().setKeyword(txtKeywords.getText().toString());
                    searchFragment.doSearch();
                }
                return false;
            }
        });
    }

    /**
     * Asks for the permission and starts a location request. The list itself loads only after a
     * grant, in onRequestPermissionsResult.
     */
    private void updateLocation() {
        locationPermissionHelper.checkPermission(this);
        LocationManager.getInstance().startRequest();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        AQUtility.debug("request is", Arrays.toString(grantResults));

        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST_CODE:
                // A denial is left to the helper's handleRequestResult; the list stays on the
                // no-data placeholder that init showed.
                if (locationPermissionHelper.handleRequestResult(act, grantResults) == PackageManager.PERMISSION_GRANTED) {
                    loading(true);
                    getData();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == EXPLORE_REQUEST_CODE
                && resultCode == Activity.RESULT_OK) {
            // RESULT_OK from the join or gift screen means the user has just joined. updateUI
            // redraws the row that was tapped.
            updateUI();

        }


    }


    @Override
    public void onResume() {
        super.onResume();
        AQUtility.debug("explore list on resume");
        // A full rebind makes drawView look up each brand's membership in ProfileManager again, so
        // membership changes made on other screens show up on return.
        nearbyAdapter.notifyDataSetChanged();

    }

    @Override
    public void onDestroy() {
        // The location updates that init started end with the screen.
        if (lm != null) lm.onStop();
        super.onDestroy();
    }

    private void loading(final boolean loading) {

        // Posting defers the change to the swipe layout's message queue, so it runs on the UI
        // thread even when called from init before layout or from a network callback.
        aq.id(R.id.swipe).getView().post(new Runnable() {
            @Override
            public void run() {
                aq.id(R.id.swipe).refreshing(loading);
            }
        });
    }

    public void getData() {

        // Only this path checks connectivity. When offline, no request is sent, and the offline
        // placeholder replaces the list and stops the spinner.
        if (WifiUtility.isInternetConnected(this.getActivity()))
            ajaxMerchantList(-1L);
        else {
            viewStatus(EnumObjects.DataStatusMode.NO_INTERNET, noDataView);
            loading(false);
        }
    }

    /**
     * Pull-to-refresh goes straight to the request without the connectivity check that getData
     * makes.
     */
    public void pulled() {

        AQUtility.debug("pulled");
        ajaxMerchantList(-1L);
    }

    /**
     * The ajaxId value is passed unchanged to aq.ajax; both callers pass -1L. The reply comes back
     * on the UI thread through merchantCb.
     */
    private void ajaxMerchantList(long ajaxId) {

        double longitude = 0d, latitude = 0d;

        Location currentLocation = null;
        // A failure to read the location is swallowed, and so is a null location. Both leave the
        // coordinates at 0, 0, and the request is still sent.
        try {
            currentLocation = LocationManager.getInstance().getBestLocation();
        } catch (Exception e) {
        }

        if (null != currentLocation) {
            longitude = currentLocation.getLongitude();
            latitude = currentLocation.getLatitude();
        }

        // dev builds query with zero coordinates
        if (PrefUtility.isDev()) {
            longitude = 0d;
            latitude = 0d;
        }

        // The explore URL is built from longitude then latitude, then the locale is appended; the
        // result is an HTTPS address because of the SECURE prefix.
        String url = SECURE + URLRecords.EXPLORE_URL(longitude, latitude);
        url = URLRecords.addUrlLocale(url);
        AQUtility.debug("Merchant url", url);
        loading(true);
        aq.ajax(url, JSONObject.class, ajaxId, this, "merchantCb");
    }


    public void merchantCb(String url, JSONObject json, AjaxStatus status) {
        AQUtility.debug("Merchant Cb", json);
        AQUtility.debug("Status codes ", status.getCode() + "");
        // The spinner is stopped first, so it ends on success, on an empty result and on failure
        // alike.
        loading(false);
        if (json != null) {

            List<Brand> brands = Data.transform(Brand.class, json.optJSONArray("data"));
            AQUtility.debug(brands);
            // An empty "data" array shows the no-data placeholder but does not clear the adapter,
            // so rows from an earlier load stay bound behind it.
            if (brands.size() > 0) {
                nearbyAdapter.setData(brands);
                viewStatus(EnumObjects.DataStatusMode.HAS_DATA, noDataView);
            } else {
                viewStatus(EnumObjects.DataStatusMode.NO_DATA, noDataView);
            }
        } else {
            viewStatus(EnumObjects.DataStatusMode.NO_DATA, noDataView);
            // A null JSON object means the request failed or returned no JSON; the AjaxStatus
            // error text is shown as a toast.
            act.showToast(status.getError());

        }
    }





    public void noDataClicked(View v) {

        getData();
    }


    /**
     * The parameter shadows the field of the same name. The click binding uses the field, and the
     * visibility changes use the argument. Every call hides the filter bar, whatever the mode.
     */
    protected void viewStatus(EnumObjects.DataStatusMode mode, View noDataView) {

        filterContainer.setVisibility(View.GONE);

        noDataView.setVisibility(View.VISIBLE);
        aq.id(this.noDataView).clicked(this, "noDataClicked");
        switch (mode) {
            case NO_DATA:
                ViewUtil.emptyViewChangeToNoData(noDataView);
                break;
            case NO_INTERNET:
                ViewUtil.emtpyViewChangeToNoConnection(noDataView);
                break;
            // HAS_DATA is the only mode that shows the swipe list, and it hides the placeholder
            // again after it was made visible above.
            case HAS_DATA:
                ViewUtil.emptyViewGone(noDataView);
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                noDataView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Per-row snapshot set as the row view's tag in drawView and read back in itemClicked. found
     * is true exactly when membership is non-null.
     */
    private class TagHolder {


        private Brand brand;

        private Membership membership;

        private boolean found;
        private int position;

        public TagHolder(Brand brand, Membership membership, boolean found, int position) {
            this.brand = brand;
            this.membership = membership;

            this.found = found;
            this.position = position;

        }

        public Brand getBrand() {
            return brand;
        }

        public void setBrand(Brand brand) {
            this.brand = brand;
        }


        public boolean isFound() {
            return found;
        }

        public void setFound(boolean found) {
            this.found = found;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public Membership getMembership() {
            return membership;
        }

        public void setMembership(Membership membership) {
            this.membership = membership;
        }
    }


    /**
     * true shows the search panel. false hides it, empties the text box, resets the search manager
     * and closes the keyboard. Both directions use the same expand and collapse animations.
     */
    public void search(boolean focus) {

        AQUtility.debug("search focused");

        FragmentTransaction ft = this.getFragmentManager()
                .beginTransaction();

        ft.setCustomAnimations(R.anim.anim_expand, R.anim.anim_collapse);
        if (focus) {
            ft.show(searchFragment);
        } else {
            ft.hide(searchFragment);
            aq.id(R.id.et_nearby_search).text("");
            NearbySearchManager.getInstance().reset();

            closeKeyboard();
        }
        ft.commit();

    }

    private void closeKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Hides the keyboard using this fragment's root view window token, so it works whichever
        // field had focus.
        inputMethodManager.hideSoftInputFromWindow(this.getView()
                .getWindowToken(), 0);
    }

    /**
     * Switches the last tapped row to its member look: join area hidden, points background set,
     * gift icon hidden, first points label shown. It then asks the adapter to rebind every row so
     * memberships are read again.
     */
    public void updateUI() {
        LinearLayout llExploreJoin = (LinearLayout) currentView.findViewById(R.id.ll_explore_join);
        LinearLayout llExplorePoints = (LinearLayout) currentView.findViewById(R.id.ll_explore_points_area);
        ImageView tvExploreItemGift = (ImageView) currentView.findViewById(R.id.iv_explore_item_gift);
        TextView tvExploreItemPoints1 = (TextView) currentView.findViewById(R.id.tv_explore_item_points1);
        TextView tvExploreItemPoints2 = (TextView) currentView.findViewById(R.id.tv_explore_item_points2);


        llExploreJoin.setVisibility(View.GONE);
        llExplorePoints.setBackgroundResource(R.drawable.shape_explore_points);
        tvExploreItemGift.setVisibility(View.GONE);
        tvExploreItemPoints1.setVisibility(View.VISIBLE);


        nearbyAdapter.notifyItemRangeChanged(0, nearbyAdapter.getItemCount());
        AQUtility.debug("Updating nearbyshop list");

    }

    public void itemClicked(View v) {


        AQUtility.debug("taholder clicked");
        // The tag is the TagHolder set in drawView, so it reflects the membership state from the
        // last time this row was bound.
        TagHolder holder = (TagHolder) v.getTag();
        AQUtility.debug(holder);

        currentView = v;
        currentTagHolder = holder;

        if (holder.isFound()) {

            proceedToBrandDetailView(holder);

        } else {

            proceedJoinView(holder);

        }

    }

    /**
     * The feature_key tag chooses the flags. Types 1, 4, 5 and 6 send fromFeature with
     * featureType; 3 sends fromQueue; 2 sends fromPreorder; any other number sends only the brand.
     * For example, a badge tagged 2 opens the store list with fromPreorder true.
     */
    public void featureClicked(View v) {
        int type = 0;

        Brand b = (Brand) v.getTag(R.string.brand_key);

        type = (int) v.getTag(R.string.feature_key);

        Intent intent = new Intent(act, StoreListActivity.class);
        intent.putExtra("brand", b);

        if (type == 1 || type == 4 || type == 5 || type == 6) {
            intent.putExtra("fromFeature", true);
            intent.putExtra("featureType", type);
        } else if (type == 3) {
            intent.putExtra("fromQueue", true);

        } else if (type == 2) {
            intent.putExtra("fromPreorder", true);
        }


        startActivity(intent);

    }


    private void proceedToBrandDetailView(TagHolder holder) {
        Intent brandIntent = new Intent(getActivity(), BrandDetailActivityV2.class);
        brandIntent.putExtra("brand", holder.getBrand());
        brandIntent.putExtra("membership", holder.getMembership());
        act.startActivity(brandIntent);
    }

    /**
     * A brand with a welcome campaign goes to the claim-gift screen with that campaign. Other
     * brands go to the join screen. Both receive the brand and the null membership of a
     * non-member.
     */
    private void proceedJoinView(TagHolder holder) {
        Intent actIntent;
        Campaign campaign = holder.getBrand().getWelcomeCampaign();
        if (campaign != null) {
            actIntent = new Intent(getActivity(), ClaimGiftActivity.class);
            actIntent.putExtra("campaign", campaign);
        } else {
            actIntent = new Intent(getActivity(), JoinNowActivity.class);
        }

        actIntent.putExtra("brand", holder.getBrand());
        actIntent.putExtra("membership", holder.getMembership());
        // The request is started from the parent fragment, so the result arrives at the parent's
        // onActivityResult; this fragment's own handler sees it only if the parent passes it on.
        getParentFragment().startActivityForResult(actIntent, NearbyFragment.EXPLORE_REQUEST_CODE);
    }


    /**
     * The views that init, viewStatus and updateUI look up by id come from this layout.
     */
    @Override
    protected int getContainerView() {
        return R.layout.fragment_explore_list;
    }

    private class NearbyAdapter extends DataRecyclerViewAdapter<Brand> {

        @Override
        protected void initView(View v) {

            // The click handler is bound once per created view; each later bind only replaces the
            // TagHolder tag that itemClicked reads.
            aq2.recycle(v).clicked(NearbyFragment.this, "itemClicked");
        }

        @Override
        protected void drawView(View v, int position) {
            Brand brand = get(position);
            // The membership is looked up in the profile on every bind rather than cached, which
            // is what lets notifyDataSetChanged reflect new memberships.
            Membership membership = ProfileManager.getDefault().getProfile().getMembership(brand.getId());
            boolean found = membership != null;
            aq2.recycle(v).tag(new TagHolder(brand, membership, found, position));


            aq2.id(R.id.tv_nearby_name).text(brand.getName());

            // A null subtitle and an empty subtitle both hide the description. Recycled rows need
            // the explicit gone, or they would keep the previous brand's text.
            if (brand.getSubtitle() == null) {
                aq2.id(R.id.tv_nearby_desc).gone();
            } else if (!brand.getSubtitle().isEmpty()) {
                aq2.id(R.id.tv_nearby_desc).visible();
                aq2.id(R.id.tv_nearby_desc).text(brand.getSubtitle());
            } else {
                aq2.id(R.id.tv_nearby_desc).gone();

            }



            // The gift area shows only when the gift exists and its hint is non-empty; every other
            // case hides it.
            if (brand.getGift() != null) {
                if (brand.getGift().getHint()!= null) {
                    if (brand.getGift().getHint().isEmpty()) {
                        aq2.id(R.id.ll_nearby_gift).gone();
                    } else {
                        aq2.id(R.id.ll_nearby_gift).visible();
                        aq2.id(R.id.tv_nearby_gift_name).text(brand.getGift().getHint());
                    }
                } else
                    aq2.id(R.id.ll_nearby_gift).gone();
            } else
                aq2.id(R.id.ll_nearby_gift).gone();

            Store store = null;
            String distrcit = "";
            // Only the first store is used, both for the district text and for the reward check
            // below.
            if (brand.getStores() != null && brand.getStores().size() > 0) {
                store = brand.getStores().get(0);
                if (store.getLocation() != null && store.getLocation().getHint() != null)
                    distrcit = store.getLocation().getHint();
            }

            // The info area is visible only if the first store has a reward and the user is a
            // member. Points appear only above zero; for example, 120 points shows "120" followed
            // by the pts string.
            aq2.id(R.id.rl_nearby_info).gone();
            if (MerchantHelperUtil.hasReward(store)) {
                aq2.id(R.id.rl_nearby_info).visible();
                if (found) {
                    if (membership.getPoints() > 0) {
                        aq2.id(R.id.tv_nearby_points).visible();
                        aq2.id(R.id.tv_nearby_points).text(membership.getPoints() + getString(R.string.pts));
                    } else
                        aq2.id(R.id.tv_nearby_points).gone();
                } else {

                    aq2.id(R.id.rl_nearby_info).gone();

                }
            } else {
                aq2.id(R.id.rl_nearby_info).gone();
            }

            if (!distrcit.isEmpty()) {
                aq2.id(R.id.tv_nearby_discrict).text(distrcit);
                aq2.id(R.id.tv_nearby_discrict).visible();

            } else {
                aq2.id(R.id.tv_nearby_discrict).text("");
                aq2.id(R.id.tv_nearby_discrict).gone();

            }

            Image coverImg = brand.getImage("landscape");

            aq2.id(R.id.iv_nearby_cover).glide(coverImg);

            Image logo = brand.getImage("logo");
            aq2.id(R.id.iv_nearby_logo).glide(logo);
            org.apmem.tools.layouts.FlowLayout flowLayout = (org.apmem.tools.layouts.FlowLayout) aq2.id(R.id.flowLayout).getView();
            // Recycled rows still hold the badges of the brand they showed before, so the flow
            // layout is emptied before badges are added again.
            flowLayout.removeAllViews();
            if (brand.getStores() != null) {
                if (MerchantHelperUtil.getValidFeatureList(brand).size() > 0) {

                    for (String str : MerchantHelperUtil.getValidFeatureList(brand)) {
                        View tv = LayoutInflater.from(v.getContext()).inflate(R.layout.list_item_feature, null);

                        tv.setLayoutParams(new FlowLayout.LayoutParams(
                                FlowLayout.LayoutParams.MATCH_PARENT, FlowLayout.LayoutParams.WRAP_CONTENT));

                        TextView itemView = (TextView) tv.findViewById(R.id.tv_item);

                        //設Textview Background
                        int bgRes = 0;
                        int stringRes = 0;

                        String feature = str;
                        // Features are matched with contains against the feature strings in this
                        // fixed order, and the first branch that matches decides the badge's
                        // colour, label and type number.
                        if (feature.contains(getString(R.string.feature_chope))) {
                            aq2.id(itemView).textColor(Color.BLACK);

                            aq2.id(tv).tag(R.string.brand_key, brand).tag(R.string.feature_key, 1).clicked(NearbyFragment.this, "featureClicked");

                            bgRes = R.drawable.shape_rounded_curvy_yellow;
                            stringRes = R.string.book_a_table;
                        } else if (feature.contains(getString(R.string.feature_preorder))) {
                            bgRes = R.drawable.shape_rounded_curvy_red;
                            stringRes = R.string.pre_order;
                            aq2.id(itemView).textColor(Color.WHITE);
                            aq2.id(tv).tag(R.string.brand_key, brand).tag(R.string.feature_key, 2).clicked(NearbyFragment.this, "featureClicked");
                        } else if (feature.contains(getString(R.string.feature_queuing))) {
                            bgRes = R.drawable.shape_rounded_curvy_orange;
                            stringRes = R.string.join_queue_remotely;
                            aq2.id(itemView).textColor(Color.BLACK);

                            aq2.id(tv).tag(R.string.brand_key, brand).tag(R.string.feature_key, 3).clicked(NearbyFragment.this, "featureClicked");
                        } else if (feature.contains(getString(R.string.feature_deliveroo))) {
                            bgRes = R.drawable.shape_rounded_curvy_green;
                            aq2.id(itemView).textColor(Color.WHITE);
                            aq2.id(tv).tag(R.string.brand_key, brand).tag(R.string.feature_key, 4).clicked(NearbyFragment.this, "featureClicked");
                            stringRes = R.string.order_online_delivery;
                        } else if (feature.contains(getString(R.string.feature_okibook))) {
                            bgRes = R.drawable.shape_rounded_curvy_black;
                            stringRes = R.string.book_with_discount;
                            aq2.id(itemView).textColor(Color.WHITE);
                            aq2.id(tv).tag(R.string.brand_key, brand).tag(R.string.feature_key, 5).clicked(NearbyFragment.this, "featureClicked");


                        } else if (feature.contains(getString(R.string.feature_foodpanda))) {
                            bgRes = R.drawable.shape_rounded_curvy_black;
                            aq2.id(itemView).textColor(Color.BLACK);
                            aq2.id(tv).tag(R.string.brand_key, brand).tag(R.string.feature_key, 6).clicked(NearbyFragment.this, "featureClicked");
                            stringRes = R.string.order_online_delivery;

                        }

                        aq2.id(tv).background(bgRes);
                        aq2.id(itemView).text(stringRes);
                        // Converts 53 dp to pixels for the badge height; on a screen with density
                        // 2.0 this gives 106 px.
                        final int JUST_SOME_SPACE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 53, getResources().getDisplayMetrics());
                        org.apmem.tools.layouts.FlowLayout.LayoutParams params = new org.apmem.tools.layouts.FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, JUST_SOME_SPACE);
                        params.setMargins(5, 5, 5, 5);
                        // The params passed here replace any layout params already set on the
                        // badge view.
                        flowLayout.addView(tv, params);
                    }
                }
            }

        }

        @Override
        protected int getItemLayout() {
            return R.layout.list_item_nearby;
        }

    }

    /**
     * Every row gets space on its left, right and top; only the last row gets it on the bottom
     * too. With space 10 px and three rows, rows are 10 px apart, and 10 px is left below the
     * third.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.left = space;
            outRect.right = space;
            outRect.top = space;

            // The last position is taken from the adapter's item count, so after setData the
            // bottom gap follows whichever row is now last.
            if (parent.getChildPosition(view) == nearbyAdapter.getItemCount() - 1) {
                outRect.bottom = space;
            }
        }
    }


}
