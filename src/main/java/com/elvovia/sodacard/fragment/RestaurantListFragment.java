/*
 * Lists reward brands in a swipe-to-refresh RecyclerView, filtered by an optional credit card and
 * region that come from the arguments or, later, from updateFilteredList. init wires up the views
 * and calls getData. getData checks connectivity, then either builds the brand query in
 * ajaxRestaurant or shows the no-connection view. The AQuery response arrives in restaurantCb,
 * which fills the adapter and switches the shared empty-state view through viewStatus. Each row
 * matches the brand's tag and credit-card strings against the startup tag list to build a category
 * line and a strip of card logos, and tapping a row opens CreditCardActivity with that brand.
 */
package com.elvovia.sodacard.fragment;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;
import com.elvovia.data.Brand;
import com.elvovia.data.CreditCard;
import com.elvovia.data.Region;
import com.elvovia.data.Tag;
import com.elvovia.location.LocationManager;
import com.elvovia.manager.StartupManager;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.activity.CreditCardActivity;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.sodacard.interfaces.EnumObjects;
import com.elvovia.ui.DataRecyclerViewAdapter;
import com.elvovia.util.SpacesItemDecoration;
import com.elvovia.util.StringUtil;
import com.elvovia.util.ViewUtil;
import com.elvovia.util.WifiUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;
import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RestaurantListFragment extends BaseFragment {
    /**
     * These are the argument keys: newInstance stores the card and region under them and init
     * reads them back.
     */
    public static String CREDIT_KEY = "credit.key";
    public static String REGION_KEY = "region.key";



    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private RestaurantViewAdapter rAdapter;
    private FlowLayout flowLayout;
    private FlowLayout.LayoutParams flowLayoutParams;
    private CreditCard creditCard;
    private Region region;
    private List<Tag> tagList;
    private LinearLayout noDataView;
    private List<Brand> list;


    /**
     * Both values are stored as Serializable extras. Either may be null, and ajaxRestaurant then
     * applies no filter for that part.
     */
    public static RestaurantListFragment newInstance(CreditCard _creditCard, Region _region) {
        RestaurantListFragment f = new RestaurantListFragment();
        Bundle in = new Bundle();

        in.putSerializable(CREDIT_KEY, _creditCard);
        in.putSerializable(REGION_KEY, _region);
        f.setArguments(in);
        return f;
    }

    @Override
    protected void init() {
        // A missing arguments bundle or a value of the wrong type throws here. The exception is
        // only logged and the field keeps its previous value, so the request runs without that
        // filter.
        try {
            creditCard = (CreditCard) getArguments().getSerializable(CREDIT_KEY);
        } catch (Exception e) {
            AQUtility.debug("no bank", e);
        }
        try {
            region = (Region) getArguments().getSerializable(REGION_KEY);
        } catch (Exception e) {
            AQUtility.debug("no region", e);
        }

        tagList = StartupManager.getDefault().getTagList();

        rAdapter = new RestaurantViewAdapter();
        refreshLayout = (SwipeRefreshLayout) aq.id(R.id.swipe).getView();
        // AQuery looks up the handler by name, so pulled must stay public and take no arguments.
        aq.id(refreshLayout).pulled(this, "pulled");

        recyclerView = (RecyclerView) aq.id(R.id.rv_history).getView();
        recyclerView.setLayoutManager(new LinearLayoutManager(act));
        recyclerView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.explore_item_offset_half)));
        recyclerView.setAdapter(rAdapter);
        noDataView = (LinearLayout) aq.id(R.id.view_data).getView();

        getData();

        // One LayoutParams instance, with 5-pixel margins on every side, is reused for every card
        // logo that drawView adds to a row's FlowLayout.
        flowLayoutParams = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        flowLayoutParams.setMargins(5,5,5,5);
    }

    /**
     * The change is posted to the view's message queue rather than applied directly, so the
     * refreshing state is set after any pending layout pass, including calls made during init.
     */
    private void loading(final boolean loading) {
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(loading);
            }
        });
    }

    public void pulled() {
        AQUtility.debug("pulled");
        getData();
    }

    /**
     * This is the shared entry point for init, pull-to-refresh and filter changes. Without a
     * connection it stops the spinner and shows the no-connection state instead of sending a
     * request.
     */
    public void getData() {
        boolean wifiAvailable = WifiUtility.isInternetConnected(getActivity());
        if (wifiAvailable) {

            ajaxRestaurant(-1);
        } else {
            loading(false);
            viewStatus(EnumObjects.DataStatusMode.NO_INTERNET, noDataView);

        }
    }

    /**
     * Replaces both filters, and passing null drops one of them; then it fetches again with the
     * new values.
     */
    public void updateFilteredList(CreditCard _creditCard, Region _region) {
        AQUtility.debug("Updating fragment");
        creditCard = _creditCard;
        region = _region;
        getData();
    }

    /**
     * Builds the query from the current filters. A region whose name contains the localized nearby
     * text uses the device's best known location and adds nothing if none is known. A name
     * containing the localized all text adds nothing, and any other region adds its own
     * coordinates. For example, a named region plus a card with value v gives
     * brand.json?groupId=2000&longitude=..&latitude=..&q=creditcard:v, which then passes through
     * URLRecords.addUrlLocale. expireDuration is handed to AQuery as the cache expiry.
     */
    private void ajaxRestaurant(int expireDuration) {
        String url = SECURE + "/api/v1/reward/brand.json?groupId=2000";
        if (region != null) {
            if(region.getName().contains(getString(R.string.nearby))){
                Location loc = LocationManager.getInstance().getBestLocation();
                if(loc!=null) url += "&longitude=" + loc.getLongitude() + "&latitude=" + loc.getLatitude();
            }else if(!region.getName().contains(getString(R.string.all))) {
                url += "&longitude=" + region.getLongitude() + "&latitude=" + region.getLatitude();
            }
        }
        if (creditCard != null && creditCard.getValue()!=null) {
            url += "&q=" + "creditcard:" + creditCard.getValue();
        }
        url=URLRecords.addUrlLocale(url);
        loading(true);
        AQUtility.debug("restaurant url", url);
        // AQuery resolves restaurantCb by name, so it must keep the (String, JSONObject,
        // AjaxStatus) signature.
        aq.ajax(url, JSONObject.class, expireDuration, this, "restaurantCb");
    }

    /**
     * A null json, which is what AQuery delivers on a failed request, shows the no-data view. Any
     * non-null response replaces the adapter contents with the brands under "data" and hides the
     * empty view.
     */
    public void restaurantCb(String url, JSONObject json, AjaxStatus status) {
        AQUtility.debug("restaurant cb", json);
        loading(false);
        if (json != null) {
            list = Data.transform(Brand.class, json.optJSONArray("data"));
            rAdapter.setData(list);
            viewStatus(EnumObjects.DataStatusMode.HAS_DATA, noDataView);
        } else {
            viewStatus(EnumObjects.DataStatusMode.NO_DATA, noDataView);
        }
    }

    /**
     * The view is made visible first so the no-data and no-connection cases show it; only HAS_DATA
     * hides it again.
     */
    protected void viewStatus(EnumObjects.DataStatusMode mode, View view) {
        view.setVisibility(View.VISIBLE);
        switch (mode) {
            case NO_DATA:
                ViewUtil.emptyViewChangeToNoData(view);
                break;
            case NO_INTERNET:
                ViewUtil.emtpyViewChangeToNoConnection(view);
                break;
            case HAS_DATA:
                ViewUtil.emptyViewGone(view);
                view.setVisibility(View.GONE);
                break;
        }
    }

    private List<String> sampleData() {
        List<String> list = new ArrayList<String>();
        list.add("citi");
        list.add("hsbc");
        return list;
    }

    /**
     * This is the click target registered by name in the adapter's initView. The brand comes from
     * the tag that drawView sets on the row.
     */
    public void restaurantClicked(View v) {
        Brand brand = (Brand) v.getTag();
        Intent in = new Intent(act, CreditCardActivity.class);
        in.putExtra("restaurant", brand);
        startActivity(in);
    }

    /**
     * Rows are inflated from list_item_credit_restaurants. initView attaches the click handler,
     * and drawView fills the row for a given position.
     */
    private class RestaurantViewAdapter extends DataRecyclerViewAdapter<Brand> {

        @Override
        protected void initView(View view) {
            aq2.recycle(view).clicked(RestaurantListFragment.this, "restaurantClicked");
        }

        @Override
        protected void drawView(View view, int position) {
            Brand brand = get(position);
            aq2.recycle(view).tag(brand);
            aq2.id(R.id.tv_credit_resto_name).text(brand.getName());

            // Each brand tag string is matched against the tag list by substring: the first Tag
            // whose tag text it contains has its name appended, and tags with no match add
            // nothing. With price p and matches named Cafe and Thai, the line reads "$" +
            // getDecimalValue(p) + " | Cafe | Thai".
            String category="";
            if(brand.getTags()!=null && brand.getTags().size()>0){
                for(String tag_value:brand.getTags()){
                    for(Tag tag:tagList){
                        if(tag_value.contains(tag.getTag())){
                            category+=" | "+tag.getName();
                            break;
                        }
                    }
                }
            }

            category = "$" + StringUtil.getDecimalValue(brand.getPrice()) + category;


            aq2.id(R.id.tv_credit_resto_price).text(category);

            Image logoImage = brand.getImage("logo");

            aq2.id(R.id.iv_credit_resto_logo).glide(logoImage);

            ((FlowLayout) aq2.id(R.id.fl_credit).getView()).removeAllViews();

            // Row views are recycled, so the FlowLayout is emptied just above; otherwise it would
            // keep logos from an earlier brand. Each credit card string adds at most one logo,
            // taken from the first tag whose tag text it contains.
            if (brand.getCreditcards() != null && brand.getCreditcards().size()>0){

                for(String credit_list : brand.getCreditcards()) {
                    for (Tag tag : tagList) {
                        if (credit_list.contains(tag.getTag())){
                            Image logoImageCard = tag.getImage("logo");
                            AQUtility.debug("url image link", logoImageCard.getUrl());
                            // Each logo gets a freshly inflated item view, which is added with the
                            // shared flowLayoutParams.
                            View item = LayoutInflater.from(view.getContext()).inflate(R.layout.list_item_credit_card_logo, null);
                            ImageView ivItem = (ImageView) item.findViewById(R.id.iv_credit_card_logo);
                            aq2.id(ivItem).glide(logoImageCard);
                            ((FlowLayout) aq2.id(R.id.fl_credit).getView()).addView(item, flowLayoutParams);
                            break;
                        }
                    }
                }
            }

        }

        @Override
        protected int getItemLayout() {
            return R.layout.list_item_credit_restaurants;
        }


    }
    /**
     * This layout is inflated for the fragment, and init looks up swipe, rv_history and view_data
     * inside it.
     */
    @Override
    protected int getContainerView() {
        return R.layout.fragment_history;
    }
}
