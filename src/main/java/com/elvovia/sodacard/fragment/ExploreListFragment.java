/*
 * Shows nearby brands in a two-column grid, fetched from the explore endpoint with the device's
 * coordinates, and sends each tap either to a brand detail screen or to a join flow. init wires
 * the views and adapter, then either asks for the location permission or starts location updates
 * and calls getData; a later grant also leads to getData. ajaxMerchantList builds the URL, and
 * merchantCb fills the adapter and switches the empty view between no data, no connection and
 * content. drawView tags each cell with a TagHolder, which itemClicked reads and keeps with the
 * tapped view so updateUI can restyle that cell after a join returns RESULT_OK.
 */
package com.elvovia.sodacard.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;
import com.elvovia.data.Brand;
import com.elvovia.data.Campaign;
import com.elvovia.data.Membership;
import com.elvovia.data.Store;
import com.elvovia.location.LocationManager;
import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.activity.BrandDetailActivityV2;
import com.elvovia.sodacard.activity.ClaimGiftActivity;
import com.elvovia.sodacard.activity.JoinNowActivity;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.sodacard.interfaces.EnumObjects;
import com.elvovia.ui.DataRecyclerViewAdapter;
import com.elvovia.util.PermissionHelper;
import com.elvovia.util.StringUtil;
import com.elvovia.util.ViewUtil;
import com.elvovia.util.WifiUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class ExploreListFragment extends BaseFragment {

    /**
     * Request code for the join screens started in proceedJoinView; onActivityResult reacts only
     * to this code.
     */
    public static final int EXPLORE_REQUEST_CODE = 500;
    /**
     * Column count of the grid; SpacesItemDecoration's top-margin rule for positions 0 and 1
     * matches a first row of exactly 2 cells.
     */
    private static int NUM_COLUMNS = 2;
    public ExploreRecyclerViewAdapter merchantAdapter;
    private LocationManager lm;
    private PermissionHelper locationPermissionHelper;
    public RecyclerView rv;
    public GridLayoutManager rManager;
    /**
     * Cell view and tag of the last tapped item, both set in itemClicked; updateUI reads
     * currentView, so it depends on an earlier tap.
     */
    private View currentView;
    private TagHolder currentTagHolder;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout filterContainer;
    private LinearLayout noDataView;
    private Spinner spinner;

    /**
     * Shared by locationPermissionHelper and onRequestPermissionsResult so the permission result
     * can be matched to this request.
     */
    private final static int LOCATION_PERMISSION_REQUEST_CODE = 1001;

    @Override
    protected void init() {
        setPageName(getString(R.string.page_name_home_nearby));
        locationPermissionHelper = new PermissionHelper(Manifest.permission.ACCESS_FINE_LOCATION, LOCATION_PERMISSION_REQUEST_CODE);
        noDataView = (LinearLayout) aq.id(R.id.view_data).getView();
        filterContainer = (RelativeLayout)aq.id(R.id.rl_filter_container).getView();
        rv = (RecyclerView) aq.id(R.id.rv_list).getView();
        swipeRefreshLayout = (SwipeRefreshLayout) aq.id(R.id.swipe).getView();
        aq.id(R.id.rl_filter).clicked(this, "filterClicked");
        rManager = new GridLayoutManager(getActivity(), NUM_COLUMNS);
        rv.setLayoutManager(rManager);
        merchantAdapter = new ExploreRecyclerViewAdapter();
        rv.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.explore_item_offset_half)));
        rv.setAdapter(merchantAdapter);

        aq.id(R.id.swipe).pulled(this, "pulled");

        viewStatus(EnumObjects.DataStatusMode.NO_DATA, noDataView);


        // On Android 6.0 and later the runtime permission decides the path: without it, the
        // request is made and the first fetch waits for onRequestPermissionsResult; with it, or on
        // older versions, location updates start and the first fetch runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionHelper.havePermission(act, Manifest.permission.ACCESS_FINE_LOCATION)) {
                updateLocation();
            } else {
                lm = LocationManager.getInstance();
                lm.onStart();
                loading(true);
                getData();
            }
        } else {
            lm = LocationManager.getInstance();
            lm.onStart();
            loading(true);
            getData();
        }

    }

    /**
     * Asks for fine location through the helper and starts a location request in the same step,
     * before the user has answered.
     */
    private void updateLocation() {
        //check location permission
        locationPermissionHelper.checkPermission(this);
        LocationManager.getInstance().startRequest();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AQUtility.debug("request is", Arrays.toString(grantResults));

        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // A helper result of 0 is treated as granted; any other result leaves the list
            // unfetched, still showing the no-data view set in init.
            if (locationPermissionHelper.handleRequestResult(act, grantResults) == 0) {
                //location permission granted
                loading(true);
                getData();
            }
        }
    }

    /**
     * Returns the adapter position of the first visible cell, or RecyclerView.NO_POSITION (-1)
     * when nothing is laid out.
     */
    public int getFirstPosition() {
        int cp = rManager.findFirstVisibleItemPosition();
        AQUtility.debug("completely visible", cp);
        return cp;
    }

    /**
     * Checks connectivity before fetching; when offline it shows the no-connection view and stops
     * the refresh spinner instead of sending a request.
     */
    public void getData() {
        if (WifiUtility.isInternetConnected(getActivity())) {
            ajaxMerchantList(-1L);
        } else {
            viewStatus(EnumObjects.DataStatusMode.NO_INTERNET, noDataView);
            loading(false);
        }
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_explore_list;
    }


    /**
     * Every mode hides the filter bar and makes the empty view tappable to retry through
     * noDataClicked; only HAS_DATA hides the empty view again and shows the swipe layout.
     */
    protected void viewStatus(EnumObjects.DataStatusMode mode, View emptyView) {
        filterContainer.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        aq.id(noDataView).clicked(this, "noDataClicked");

        switch (mode) {

            case NO_DATA:
               ViewUtil.emptyViewChangeToNoData(emptyView);
                break;
            case NO_INTERNET:
                ViewUtil.emtpyViewChangeToNoConnection(emptyView);
                break;
            case HAS_DATA:
                ViewUtil.emptyViewGone(emptyView);
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                break;

        }


    }

    /**
     * Retry handler for the empty view; it goes through getData, so the connectivity check runs
     * again.
     */
    public void noDataClicked(View v) {
        getData();
    }

    /**
     * Fills the filter spinner with three fixed labels; SpinAdapter draws both the closed row and
     * the drop-down rows.
     */
    private void initFilter() {
        spinner = (Spinner) aq.id(R.id.spinner_filter).getView();
        List<String> spinnerData = new ArrayList<>();
        spinnerData.add("All");
        spinnerData.add("Distance");
        spinnerData.add("Recency");

        SpinAdapter spinAdapter = new SpinAdapter(spinner.getContext(), R.layout.list_item_filter, spinnerData);
        spinAdapter.setDropDownViewResource(R.layout.list_item_filter);


        spinner.setAdapter(spinAdapter);


    }

    public void filterClicked(View v) {
        AQUtility.debug("filter clicked");
    }

    /**
     * Pull-to-refresh callback; it calls ajaxMerchantList directly, without getData's connectivity
     * check.
     */
    public void pulled() {
        AQUtility.debug("pulled");
        ajaxMerchantList(-1L);
    }

    @Override
    public void onResume() {
        super.onResume();
        AQUtility.debug("explore list on resume");
        // Rebinds all cells on return, because drawView reads the membership from ProfileManager
        // on each bind and that state may have changed while away.
        merchantAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        // The location updates that init started end with the screen.
        if (lm != null) lm.onStop();
        super.onDestroy();
    }

    /**
     * Posts the change through the swipe view, so it runs on that view's UI thread once the view
     * is attached; this also lets it be called from init.
     */
    private void loading(final boolean loading) {
        aq.id(R.id.swipe).getView().post(new Runnable() {
            @Override
            public void run() {
                aq.id(R.id.swipe).refreshing(loading);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for the join request restyles the tapped cell; cancelled or
        // other results leave the grid as it is.
        if (requestCode == EXPLORE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                updateUI();
            }
        }
    }

    /**
     * A failed location lookup is swallowed, and with no location both coordinates are sent as
     * 0.0.
     */
    private void ajaxMerchantList(long expire) {
        Location location = null;
        try {
            location = LocationManager.getInstance().getBestLocation();
        }
        catch (Exception e){

        }
        double longitude = 0.0;
        double latitude = 0.0;
        if (location != null) {
            longitude = location.getLongitude();
            latitude = location.getLatitude();
        }
        // The explore path with the coordinates is appended to SECURE, then the locale is added to
        // the whole URL.
        String url = URLRecords.addUrlLocale( SECURE + URLRecords.EXPLORE_URL(longitude, latitude));
        AQUtility.debug("Merchant url", url);
        loading(true);
        // AQuery calls merchantCb by name with the URL, the parsed JSON (null on failure) and the
        // status.
        aq.ajax(url, JSONObject.class, expire, this, "merchantCb");
    }

    /**
     * Stops the spinner first, whatever the outcome.
     */
    public void merchantCb(String url, JSONObject ob, AjaxStatus status) {
        AQUtility.debug("Merchant Cb", ob);
        AQUtility.debug("Status codes ", status.getCode() + "");
        loading(false);
        if (ob != null) {
            // Brands come from the response's data array; an empty list shows the no-data view
            // just as a null response does, but only a null response also toasts the status error.
            List<Brand> brands = Data.transform(Brand.class, ob.optJSONArray("data"));
            AQUtility.debug(brands);
            if (brands.size() > 0) {
                merchantAdapter.setData(brands);
                viewStatus(EnumObjects.DataStatusMode.HAS_DATA, noDataView);
            } else
                viewStatus(EnumObjects.DataStatusMode.NO_DATA, noDataView);


        } else {
            viewStatus(EnumObjects.DataStatusMode.NO_DATA, noDataView);
            act.showToast(status.getError());
        }
    }

    /**
     * The tag is the TagHolder set in drawView for this cell; found means the profile already
     * holds a membership for the brand.
     */
    public void itemClicked(View v) {
        AQUtility.debug("taholder clicked");
        TagHolder th = (TagHolder) v.getTag();
        AQUtility.debug(th);
        currentView = v;
        currentTagHolder = th;
        if (th.isFound()) {
            proceedToBrandDetailView(th);
        } else {
            proceedJoinView(th);

        }
    }

    /**
     * Restyles the remembered cell as a member at once (join area and gift hidden, points area
     * shown), then rebinds every item so drawView recomputes them from the profile.
     */
    public void updateUI() {
        LinearLayout llJoin = (LinearLayout) currentView.findViewById(R.id.ll_explore_join);
        LinearLayout llPointsArea = (LinearLayout) currentView.findViewById(R.id.ll_explore_points_area);
        ImageView ivExploreItemGift = (ImageView) currentView.findViewById(R.id.iv_explore_item_gift);
        TextView tvExplorePoints1 = (TextView) currentView.findViewById(R.id.tv_explore_item_points1);
        TextView tvExplorePoints2 = (TextView) currentView.findViewById(R.id.tv_explore_item_points2);

        llJoin.setVisibility(View.GONE);
        llPointsArea.setBackgroundResource(R.drawable.shape_explore_points);
        ivExploreItemGift.setVisibility(View.GONE);

        tvExplorePoints1.setVisibility(View.VISIBLE);
        merchantAdapter.notifyItemRangeChanged(0, merchantAdapter.getItemCount());

        AQUtility.debug("Updating nearbyshop list");

    }


    private void showPromptJoin(View v, TagHolder th) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.attention);
        builder.setMessage(R.string.prompt_explore_join);
        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setPositiveButton(R.string.join_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.show();
    }

    /***
     * Method called when a brand is "Found" already
     *
     * @param th
     */
    private void proceedToBrandDetailView(TagHolder th) {
        Intent brandDetailIntent = new Intent(getActivity(), BrandDetailActivityV2.class);
        brandDetailIntent.putExtra("brand", th.getBrand());
        brandDetailIntent.putExtra("membership", th.getMembership());
        act.startActivity(brandDetailIntent);
    }

    /***
     * Method called when a brand is not "Found" yet
     *
     * @param th
     */
    private void proceedJoinView(TagHolder th) {
        // A brand with a welcome campaign goes to the gift claim screen with that campaign,
        // otherwise to the plain join screen; both get the brand and its membership, which is
        // always null on this path because the brand is not found.
        Campaign welcomeCampaign = th.getBrand().getWelcomeCampaign();
        Intent toJoinIntent;
        if (welcomeCampaign != null) {
            toJoinIntent = new Intent(getActivity(), ClaimGiftActivity.class);
            toJoinIntent.putExtra("campaign", welcomeCampaign);
        } else {
            toJoinIntent = new Intent(getActivity(), JoinNowActivity.class);
        }
        toJoinIntent.putExtra("brand", th.getBrand());
        toJoinIntent.putExtra("membership", th.getMembership());

        // Started from the parent fragment, so the result arrives at the parent's
        // onActivityResult, not directly at this fragment's.
        getParentFragment().startActivityForResult(toJoinIntent, EXPLORE_REQUEST_CODE);
    }

    /**
     * Per-cell snapshot stored as the view tag: the brand, its membership (null when not joined),
     * whether one exists, and the adapter position at bind time.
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


    private class ExploreRecyclerViewAdapter extends DataRecyclerViewAdapter<Brand> {

        @Override
        protected void initView(View view) {
            // One click handler per inflated cell; the tag set on each bind decides which brand a
            // tap refers to.
            aq2.recycle(view).clicked(ExploreListFragment.this, "itemClicked");
        }

        @Override
        protected void drawView(View view, int position) {
            Brand brand = get(position);
            // Looks up the membership in the current profile by brand id on every bind, so a
            // rebind picks up a new join.
            Membership membership = ProfileManager.getDefault().getProfile().getMembership(brand.getId());
            boolean found = membership!=null;
            aq2.recycle(view).tag(new TagHolder(brand, membership, found, position));
            aq2.id(R.id.tv_explore_title).text(brand.getName());

            //Show Join frame only if brand is not found
            if (!found) {
                aq2.id(R.id.ll_explore_join).visible();
                aq2.id(R.id.ll_explore_points_area).invisible();
                aq2.id(R.id.iv_explore_item_gift).visible();
            } else {
                aq2.id(R.id.ll_explore_join).invisible();
                aq2.id(R.id.ll_explore_points_area).visible();

                // formatToNumberLetter shortens the points, and the unit is made plural according
                // to the same count.
                String points1 = StringUtil.formatToNumberLetter(membership.getPoints());
                aq2.id(R.id.tv_explore_item_points1).text(points1);
                aq2.id(R.id.tv_explore_item_points1).visible();
                String points2 = getString(R.string.point_unit);
                points2 = StringUtil.changeTextToPlural(membership.getPoints(), points2);
                aq2.id(R.id.tv_explore_item_points2).text(points2).visible();
                aq2.id(R.id.iv_explore_item_gift).gone();
            }

            // Place hint: the store closest to the last known location when there is one,
            // otherwise the first listed store; empty when the brand has no stores.
            String place = "";
            if (brand.getStores() != null && brand.getStores().size() > 0) {
                Location userLocation=null;
                try {
                    userLocation = LocationManager.getInstance().getLastLocation();
                }catch (Exception e){

                }
                if (userLocation != null)
                    place = brand.getClosestStore(userLocation.getLatitude(), userLocation.getLongitude()).getLocation().getHint();
                else
                    place = brand.getStores().get(0).getLocation().getHint();

            }

            aq2.id(R.id.tv_explore_place).text(place);

            Image theImage = brand.getImage("logo");
            aq2.id(R.id.iv_explore_item_logo).glide(theImage);
            Image wide = brand.getImage("wide");
            Image landscape = brand.getImage("landscape");
            // The product image prefers the landscape image and falls back to wide.
            aq2.id(R.id.iv_explore_item_product).glide(landscape!=null?landscape:wide);


        }

        @Override
        protected int getItemLayout() {
            return (R.layout.list_item_explore);
        }
    }

    /**
     * Spinner adapter over a fixed list: the closed row shows white text and drop-down rows show
     * centred dark gray text, both reusing convertView when one is given.
     */
    public static class SpinAdapter extends ArrayAdapter<String> implements SpinnerAdapter {
        private Context context;
        private List<String> stringList;

        public SpinAdapter(Context context, int resource, List<String> strings) {
            super(context, resource, strings);
            this.context = context;
            this.stringList = strings;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                convertView = layoutInflater.inflate(R.layout.list_item_filter, parent, false);
            }
            TextView filteredText = (TextView) convertView.findViewById(R.id.tv_filter);
            filteredText.setTextColor(Color.WHITE);
            filteredText.setText(stringList.get(position));
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                convertView = layoutInflater.inflate(R.layout.list_item_filter, parent, false);
            }
            TextView filteredText = (TextView) convertView.findViewById(R.id.tv_filter);
            filteredText.setTextColor(Color.DKGRAY);
            filteredText.setGravity(Gravity.CENTER);
            filteredText.setText(stringList.get(position));
            return convertView;
        }
    }

    /**
     * Spacing for the grid: each cell gets half a space on its left and right, so neighbours sum
     * to one full space, plus a full space below.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            // For example, with space 16 each side gets 8, two adjacent cells end up 16 apart, and
            // each row sits 16 below the one above.
            outRect.left = space / 2;
            outRect.right = space / 2;
            outRect.bottom = space;

            // Add top margin only for the first row to avoid double space between items
            if (parent.getChildPosition(view) == 0 || parent.getChildPosition(view) == 1) {
                outRect.top = space;
            }

        }
    }


}
