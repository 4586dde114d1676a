/*
 * Shows the search header of the nearby screen and runs store searches for it. init links the
 * location and cuisine rows to their filter screens, fills a horizontal strip of features from
 * StartupManager's group queries, and keeps the target fragment as the place that receives
 * results. onResume and feature taps both call doSearch. doSearch sends a request only when the
 * NearbySearchManager singleton holds search data, and it builds the request from that manager's
 * parameters. searchCb turns the "data" array into stores and hands them to nearbyFragment2.
 */
package com.elvovia.sodacard.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvovia.base.AGQuery;
import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;
import com.elvovia.data.Campaign;
import com.elvovia.data.Feature;
import com.elvovia.data.Store;
import com.elvovia.manager.NearbySearchManager;
import com.elvovia.manager.StartupManager;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.activity.ClaimGiftActivity;
import com.elvovia.sodacard.activity.JoinNowActivity;
import com.elvovia.sodacard.activity.SearchFilterCuisineActivity;
import com.elvovia.sodacard.activity.SearchFilterLocationActivity;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.ui.DataRecyclerViewAdapter;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.bumptech.glide.Glide;
import com.soda.mobile.android.R;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NearbySearchFragment extends BaseFragment {
    private static final int FILTER_LOCATION_CODE = 10001, FILTER_CUISINE_CODE = 10002;

    private RecyclerView recyclerView2;
    private FeatureAdapter featureAdapter;
    /**
     * Set in init from the target fragment, so searchCb can only succeed once the fragment has
     * been given a NearbyFragment2 as its target.
     */
    private NearbyFragment2 nearbyFragment2;

    public NearbySearchFragment() {
    }

    public static NearbySearchFragment newInstance() {
        NearbySearchFragment fragment = new NearbySearchFragment();
        return fragment;
    }

    @Override
    protected void init() {
        aq.id(R.id.rl_search_location).clicked(this, "locationClicked");
        aq.id(R.id.rl_search_food).clicked(this, "foodClicked");

        initFeature();

        // The cast needs the target fragment to be a NearbyFragment2. If no target was set this
        // stays null, and searchCb would then fail on a successful response.
        nearbyFragment2 = (NearbyFragment2) getTargetFragment();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initFeature() {
        featureAdapter = new FeatureAdapter();

        recyclerView2 = (RecyclerView) aq.id(R.id.recycler2).getView();
        recyclerView2.setLayoutManager(new LinearLayoutManager(recyclerView2.getContext(),
                LinearLayoutManager.HORIZONTAL, false));
        recyclerView2.setAdapter(featureAdapter);

        StartupManager startup = StartupManager.getDefault();
        List<Feature> data = startup.getGroup().getQueries();
        // When the startup group has no queries, the adapter keeps no data and the strip stays
        // empty.
        if (data != null) {
            featureAdapter.setData(data);
        }
    }

    public void locationClicked(View v) {
        AQUtility.debug("locaiton clicked");
        SearchFilterLocationActivity.start(act);
    }

    public void foodClicked(View v) {
        AQUtility.debug("cuisine clicked");
        SearchFilterCuisineActivity.start(act);
    }

    public void doSearch() {
        // This guard stops a request from going out before any filter or feature has put data into
        // the manager.
        if (NearbySearchManager.getInstance().hasData()) {
            ajaxSearch();
        }
    }

    private void ajaxSearch() {
        String url = SECURE + "/api/v1/reward/store.json";
        Map<String, Object> params = NearbySearchManager.getInstance().getSearchParameter();
        // Every request carries a fixed group id of 1000, which is added to the map the manager
        // returns.
        params.put("groudId", 1000);

        // The locale is added to the URL only, after the parameters are built.
        url = URLRecords.addUrlLocale(url);

        AQUtility.debug("URL Params", params);

        // searchCb is named here as a string, so that method's name and its (String, JSONObject,
        // AjaxStatus) signature must stay in step with it.
        aq.auth(ah).progress(R.id.progress).get(url, params, JSONObject.class, this, "searchCb");
    }

    public void searchCb(String url, JSONObject json, AjaxStatus status) {
        AQUtility.debug("search cb", json);
        AQUtility.debug("search url", url);
        // A null body counts as a failure, and the user sees the status error as a toast.
        if (json != null) {
            List<Store> stores = Data.transform(Store.class, json.optJSONArray("data"));

            // The results are stored before search(false) runs, so the list fragment works on the
            // new stores.
            nearbyFragment2.setSearchData(stores);
            nearbyFragment2.search(false);

        } else {
            act.showToast(status.getError());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AQUtility.debug("Cuisine size", NearbySearchManager.getInstance().getCuisineList().size());
        AQUtility.debug("Location size", NearbySearchManager.getInstance().getRegionList().size());
        // This runs on every resume, so coming back from a filter screen repeats the search when
        // the manager has data.
        doSearch();
    }

    public void featureClicked(View v) {
        AQUtility.debug("feature clicked");
        // The tag is the Feature that drawView set on this row. Its query replaces the manager's
        // feature before the search.
        Feature f = (Feature) v.getTag();
        NearbySearchManager.getInstance().setFeature(f.getQuery());
        doSearch();
    }

    private class FeatureAdapter extends DataRecyclerViewAdapter<Feature> {

        @Override
        protected void initView(View view) {
            // Every row is bound to featureClicked on this fragment when its view is created.
            NearbySearchFragment.this.aq2.recycle(view).clicked(NearbySearchFragment.this, "featureClicked");
        }

        @Override
        protected void drawView(View v, int position) {
            AGQuery aq = NearbySearchFragment.this.aq2.recycle(v);
            Feature feature = this.get(position);
            // featureClicked reads this tag, so the row must be tagged before any tap can reach
            // it.
            aq.tag(feature);

            aq.id(R.id.tv_feature).text(feature.getTitle());


            Image image = feature.getImage();
            if (image != null) {
                Glide.with(v.getContext())
                        .load(image.getUri())
                        .into(aq.id(R.id.iv_feature).getImageView());
            } else {
                // The image is cleared so that a reused row does not keep the previous feature's
                // picture.
                aq.id(R.id.iv_feature).getImageView().setImageDrawable(null);
            }
        }

        @Override
        protected int getItemLayout() {
            return R.layout.list_item_feature1;
        }

    }

    private void proceedJoinView(Store s) {
        Intent intent;

        // A brand with a welcome campaign goes to ClaimGiftActivity with that campaign. Any other
        // brand goes to JoinNowActivity. Both intents carry the brand.
        Campaign c = s.getBrand().getWelcomeCampaign();
        if (c != null) {
            intent = new Intent(getActivity(), ClaimGiftActivity.class);
            intent.putExtra("campaign", c);
        } else {
            intent = new Intent(getActivity(), JoinNowActivity.class);
        }

        intent.putExtra("brand", s.getBrand());

        startActivity(intent);
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_nearby_search;
    }

}
