/*
 * Shows the signed-in user's offers as a swipe-to-refresh list and opens a claim or detail screen
 * when one is tapped. init sets up the list and empty view, then calls getData, which needs a
 * loaded profile and a connection before ajaxRewardsList sends an authenticated request. rewardsCb
 * passes the offers to the host activity's referral display, fills the adapter, sets the empty
 * state and updates the parent tab's count. It can also trigger one more request when the result
 * is stale. rewardClicked sets refreshNeeded so that onResume reloads the list once the user comes
 * back.
 */
package com.elvovia.sodacard.fragment;

import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;
import com.elvovia.data.Brand;
import com.elvovia.data.Membership;
import com.elvovia.data.Offer;
import com.elvovia.data.Profile;
import com.elvovia.data.Reward;
import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.activity.ClaimGiftActivity;
import com.elvovia.sodacard.activity.NavDrawerActivity;
import com.elvovia.sodacard.activity.RewardDetailActivity;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.sodacard.interfaces.EnumObjects;
import com.elvovia.ui.DataRecyclerViewAdapter;
import com.elvovia.util.StringUtil;
import com.elvovia.util.WifiUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RewardsListFragment extends BaseFragment {

    private RelativeLayout filterContainer;
    private List<Membership> membershipList;
    private RewardsRecyclerViewAdapter rewardsAdapter;
    private RecyclerView rv;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Spinner spinner;
    /**
     * Set when a reward screen is opened; onResume clears it and reloads once.
     */
    private boolean refreshNeeded;

    @Override
    protected void init() {
        setPageName(getString(R.string.page_name_home_instant));
        filterContainer = (RelativeLayout) aq.id(R.id.rl_filter_container).getView();
        rv = (RecyclerView) aq.id(R.id.rv_list).getView();
        swipeRefreshLayout = (SwipeRefreshLayout) aq.id(R.id.swipe).getView();
        aq.id(R.id.rl_filter).clicked(this, "filterClicked");
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rewardsAdapter = new RewardsRecyclerViewAdapter();
        // SpacesItemDecoration here resolves to the inner class at the bottom of this file.
        rv.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.explore_item_offset)));
        rv.setAdapter(rewardsAdapter);
        aq.id(R.id.swipe).pulled(this, "pulled");

        // The empty view starts in the no-data state with the spinner running, until the first
        // response or the no-connection path replaces it.
        showEmptyView(EnumObjects.DataStatusMode.NO_DATA);
        loading(true);
        getData();

    }

    /**
     * Returns without any request or UI change when ProfileManager has no profile.
     */
    public void getData() {
        Profile profile = ProfileManager.getDefault().getProfile();
        if (profile == null) return;
        membershipList = profile.getMemberships();
        boolean wifiAvailable = WifiUtility.isInternetConnected(getActivity());
        if (wifiAvailable) {
            ajaxRewardsList(-1L);
        } else {
            showEmptyView(EnumObjects.DataStatusMode.NO_INTERNET);
            loading(false);
        }
    }

    /**
     * Retries the full load, including the profile and connection checks.
     */
    public void noDataClicked(View view) {
        getData();
    }

    /**
     * Fills the filter spinner with three fixed labels through ExploreListFragment's SpinAdapter,
     * using list_item_filter for both the closed row and the drop-down rows.
     */
    private void initFilter() {
        spinner = (Spinner) aq.id(R.id.spinner_filter).getView();
        List<String> items = new ArrayList<>();

        items.add("Nearby Shops");
        items.add("Location");
        items.add("Brand");

        ExploreListFragment.SpinAdapter adapter = new ExploreListFragment.SpinAdapter(spinner.getContext(), R.layout.list_item_filter, items);
        adapter.setDropDownViewResource(R.layout.list_item_filter);
        spinner.setAdapter(adapter);

    }

    /**
     * Unlike getData, pull-to-refresh skips the profile and connection checks and sends the
     * request straight away.
     */
    public void pulled() {
        AQUtility.debug("pulled");
        ajaxRewardsList(-1L);
    }

    /**
     * Posted to the swipe view's queue so the refreshing state is applied after any pending
     * layout, including during init.
     */
    private void loading(final boolean loading) {
        aq.id(R.id.swipe).getView().post(new Runnable() {
            @Override
            public void run() {
                aq.id(R.id.swipe).refreshing(loading);
            }
        });
    }


    /**
     * The request goes through aq.auth(ah), so it carries the fragment's authentication handle.
     * url_expiry is passed to AQuery as the cache expiry: -1 from the user-driven paths and 0 from
     * the staleness retry.
     */
    private void ajaxRewardsList(final long url_expiry) {

        String url = SECURE + URLRecords.OFFERS_URL;
        url = URLRecords.addUrlLocale(url);
        AQUtility.debug("Rewards url", url);
        loading(true);
        aq.auth(ah).ajax(url, JSONObject.class, url_expiry, this, "rewardsCb");
    }

    /**
     * AQuery calls this by name, so it must stay public with this signature. A null json turns the
     * spinner off and leaves the list and empty view as they were.
     */
    public void rewardsCb(String url, JSONObject json, AjaxStatus status) {
        AQUtility.debug("Rewards Cb", json);
        loading(false);
        if (json != null) {
            List<Offer> rewardList = Data.transform(Offer.class, json.optJSONArray("data"));
            // Any exception from the cast or from showReferral is swallowed, so a host other than
            // NavDrawerActivity simply skips the referral display.
            try {
                ((NavDrawerActivity) act).showReferral(rewardList);
            } catch (Exception e) {
            }

            // The tab count is updated only for a non-empty list, and the parent fragment must be
            // a LoyaltyTabFragment. An empty list leaves the previous count in place.
            if (rewardList.size()>0) {
                rewardsAdapter.setData(rewardList);
                showEmptyView(EnumObjects.DataStatusMode.HAS_DATA);
                ((LoyaltyTabFragment)getParentFragment()).showRewardsCount(rewardList.size());
            }
            else {
                // Setting the empty list clears rows left from an earlier response before the
                // no-data view is shown.
                rewardsAdapter.setData(rewardList);
                showEmptyView(EnumObjects.DataStatusMode.NO_DATA);
            }
            // When AQuery reports the result as older than 3600000 ms, which is one hour, it
            // requests again with expiry 0. That second callback repeats this check on its own
            // result.
            if (status.expired(3600000L)) {
                ajaxRewardsList(0L);
            }
        }

    }

    /**
     * A welcome-type offer with a null or "0" id opens ClaimGiftActivity, and any other offer
     * opens RewardDetailActivity with fromReceive set. Both receive the offer plus its reward and
     * brand, and refreshNeeded makes the list reload when the user returns.
     */
    public void rewardClicked(View item) {
        AQUtility.debug("reward clicked");
        Offer offer = (Offer) item.getTag();
        if (offer == null) return;

        Intent in;
        if (offer.getType().equals(getString(R.string.type_welcome)) && (offer.getId() == null || offer.getId().equals("0"))) {
            in = new Intent(getActivity(), ClaimGiftActivity.class);
        } else {
            in = new Intent(getActivity(), RewardDetailActivity.class);
            in.putExtra("fromReceive",true);
        }
        in.putExtra("offer", offer);
        in.putExtra("reward", offer.getReward());
        in.putExtra("brand", offer.getBrand());
        startActivity(in);
        refreshNeeded = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before the request, so one tap causes at most one reload.
        if (refreshNeeded) {
            refreshNeeded = false;
            this.ajaxRewardsList(-1L);
        }
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_explore_list;
    }

    private class RewardsRecyclerViewAdapter extends DataRecyclerViewAdapter<Offer> {

        @Override
        protected void initView(View view) {
            aq2.recycle(view).clicked(RewardsListFragment.this, "rewardClicked");
        }

        @Override
        protected void drawView(View view, int position) {

            final Offer offer = get(position);
            Reward reward = offer.getReward();
            Brand merchant = offer.getBrand();
            aq2.recycle(view).tag(offer);
            aq2.id(R.id.tv_rewards_title).text(reward.getName());

            // This is the same welcome test as in rewardClicked, and the two must stay in step so
            // that a row that looks claimable also opens the claim screen. Claimable rows show the
            // gift icon and the claim text and hide the expiry row.
            if (offer.getType().equals(getString(R.string.type_welcome)) && (offer.getId() == null || offer.getId().equals("0"))) {
                aq2.id(R.id.ll_reward_points_area).background(R.drawable.shape_circle_yellow);
                aq2.id(R.id.iv_rewards_item_gift).visible();
                aq2.id(R.id.tv_rewards_item_points1).gone();
                aq2.id(R.id.iv_rewards_item_free).gone();
                aq2.id(R.id.tv_rewards_item_points2).visible();
                aq2.id(R.id.tv_rewards_item_points2).text(getString(R.string.explore_claim2));
                aq2.id(R.id.rl_rewards_item_cont_1).gone();

            } else {
                aq2.id(R.id.ll_reward_points_area).background(R.drawable.shape_explore_points);
                aq2.id(R.id.iv_rewards_item_gift).gone();
                aq2.id(R.id.tv_rewards_item_points1).invisible();
                aq2.id(R.id.iv_rewards_item_free).visible();
                aq2.id(R.id.tv_rewards_item_points2).text(R.string.reward_cost_free);
                // The expiry row appears only when the offer has an expiry date, which StringUtil
                // formats.
                if(offer.getExpire()!=null){
                    aq2.id(R.id.rl_rewards_item_cont_1).visible();
                    aq2.id(R.id.tv_rewards_item_expiry).text(StringUtil.dateToDayMonthYearV2(offer.getExpire()));
                } else {
                    aq2.id(R.id.rl_rewards_item_cont_1).gone();
                }
            }

            // Each picture falls back to the brand's. The logo uses the reward's "logo" image, or
            // else the brand's "logo". The main image uses the reward's "default", or else the
            // brand's "landscape".
            Image reward_logo = reward.getImage("logo");
            Image merchant_logo = merchant.getImage("logo");
            aq2.id(R.id.iv_rewards_item_logo).glide(reward_logo == null ? merchant_logo : reward_logo);
            Image reward_image = reward.getImage("default");
            Image merchant_image = merchant.getImage("landscape");

            aq2.id(R.id.iv_rewards_item_product).glide(reward_image == null ? merchant_image : reward_image);
            // The hint line is hidden whenever the reward has no hint, so a recycled row never
            // shows an old one.
            if (reward.getHint()!=null){
                aq2.id(R.id.tv_rewards_hint).visible();
                aq2.id(R.id.tv_rewards_hint).text(reward.getHint());
            }else{
                aq2.id(R.id.tv_rewards_hint).gone();
            }

        }

        @Override
        protected int getItemLayout() {
            return R.layout.list_item_reward;
        }

    }

    /**
     * Pads every item by space on the left, right and bottom, and gives top padding only to
     * position 0. With space 8, the first item has 8 above it and each pair of neighbouring items
     * has 8 between them, because only the bottom offset falls between rows.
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
            outRect.bottom = space;

            // Add top margin only for the first item
            if (parent.getChildPosition(view) == 0)
                outRect.top = space;
        }
    }




}
