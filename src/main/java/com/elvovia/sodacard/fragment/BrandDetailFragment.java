/*
 * Builds a tabbed brand-detail screen: init reads the brand, membership, store and start tab from
 * the arguments made by newInstance, then initView creates child fragments only for the sections
 * the brand has data for and hosts them in a ViewPager tied to a TabLayout. strAction is filled in
 * the same order as the adapter's pages, so a selected page index maps to its tracking label. Each
 * page selection calls the host BrandDetailActivityV2 and sends a tracker event for that page.
 */
package com.elvovia.sodacard.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.elvovia.data.Brand;
import com.elvovia.data.Membership;
import com.elvovia.data.Store;
import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.activity.BrandDetailActivityV2;
import com.elvovia.util.TrackerUtil;
import com.elvovia.util.ViewUtil;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

public class BrandDetailFragment extends BaseFragment implements ViewPager.OnPageChangeListener{

    /**
     * Argument keys written by newInstance and read back in init.
     */
    public static String BRAND_KEY = "brand.key";
    public static String MEMBERSHIP_KEY = "membership.key";
    public static String STORE_KEY = "store.key";
    public static String TAB_KEY = "tab.key";
    private BrandDetailActivityV2 bActivity;
    private BrandPagerAdapter bAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Brand brand;
    private Membership membership;
    private Store store;
    private int tab;
    /**
     * Tracking labels kept parallel to the adapter's pages: each addFragment call is followed by
     * one add here.
     */
    List<String> strAction = new ArrayList<String>();

    public static BrandDetailFragment newInstance(Brand brand, Membership membership, Store store, int tab){
        BrandDetailFragment fragment = new BrandDetailFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(BRAND_KEY, brand);
        bundle.putSerializable(MEMBERSHIP_KEY, membership);
        bundle.putSerializable(STORE_KEY, store);
        // The int is boxed to an Integer; getInt in init reads it back because the stored object
        // is an Integer.
        bundle.putSerializable(TAB_KEY, tab);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void init() {
        brand = (Brand) getArguments().getSerializable(BRAND_KEY);
        membership = (Membership)getArguments().getSerializable(MEMBERSHIP_KEY);
        store = (Store) getArguments().getSerializable(STORE_KEY);
        tab = getArguments().getInt(TAB_KEY);

        // When no membership is passed, it is looked up in the current profile by brand id.
        if (membership == null){
            membership = ProfileManager.getDefault().getProfile().getMembership(brand.getId());
        }
        // The host must be BrandDetailActivityV2, otherwise this cast throws ClassCastException.
        bActivity = (BrandDetailActivityV2)act;
        initView();
    }

    private void initView(){

        tabLayout = (TabLayout)aq.id(R.id.tabs).getView();
        viewPager = (ViewPager)aq.id(R.id.vp_brand).getView();

        bAdapter = new BrandPagerAdapter(getChildFragmentManager());

        // The rewards tab needs more than one offer; a brand with exactly one offer gets no
        // rewards tab.
        if (brand.getOffers().size() > 1){
            bAdapter.addFragment(BrandDetailRewardsListFragment.newInstance(brand, membership, store), getString(R.string.rewards));
            strAction.add(getString(R.string.event_action_merchant_reward));
        }

        if (brand.getFeedUrl() != null && !brand.getFeedUrl().isEmpty()){
            bAdapter.addFragment(MomentFragmentV2.newInstance(brand, membership), getString(R.string.moments));
            strAction.add(getString(R.string.event_action_merchant_moment));
        }

        if (brand.getAds()!=null && brand.getAds().size()>0) {
            bAdapter.addFragment(MerchantPromotionFragment.newInstance(membership, brand), getString(R.string.promotions2));
            strAction.add(getString(R.string.event_action_merchant_promotion));
        }

        // Details is always added last, so the adapter holds at least one page and at most four.
        bAdapter.addFragment(DetailsFragment.newInstance(brand, membership, store), getString(R.string.details));
        strAction.add(getString(R.string.event_action_merchant_detail));

        // Four pages switch to scrollable tabs; two or three stay fixed width.
        if (bAdapter.getCount()>3){
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        } else {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        }

        // With only the Details page there is nothing to switch between, so the tab strip is
        // hidden.
        if (bAdapter.getCount() <=1)
            tabLayout.setVisibility(View.GONE);

        viewPager.setAdapter(bAdapter);
        // A limit of 4 covers the maximum of four pages, so once created, no page is destroyed
        // while swiping.
        viewPager.setOffscreenPageLimit(4);
        // Tabs are built from the adapter's page titles, so this has to come after setAdapter.
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(this);

        ViewUtil.changeFontInViewGroup(tabLayout,"fonts/Roboto-Light.ttf" );

        //check tab where should it be and position the view accordingly.
        if (brand.getFbId()!=null && brand.getIgId()!=null && !brand.isLimited() && this.tab==1 && (!brand.getFbId().isEmpty()|| !brand.getIgId().isEmpty())){
            // Start tab 1 with a non-limited brand that has a Facebook or Instagram id selects
            // page 1 when there are three or four pages, and page 0 when there are one or two.
            if (bAdapter.getCount() ==2 || bAdapter.getCount() == 1){
                viewPager.setCurrentItem(0);
            } else {
                viewPager.setCurrentItem(1);
            }

        }
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_brand_detail_v2;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Runs on every page change, before tracking, so the host's hideControl(false) applies
        // whichever tab is chosen.
        bActivity.hideControl(false);
        if(position <= strAction.size()){
            // The page index selects the matching label because strAction and the pages were
            // filled in the same order.
            TrackerUtil.trackEvent(getString(R.string.event_category_engage), strAction.get(position), brand.getName());
            AQUtility.debug("now tracking");
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    /**
     * Holds prebuilt fragments and titles in two parallel lists; all addFragment calls happen
     * before setAdapter, and getItem returns those same instances by position.
     */
    private class BrandPagerAdapter extends FragmentStatePagerAdapter {

        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();

        public BrandPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title){
            mFragments.add(fragment);
            mFragmentTitles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position){
            return mFragmentTitles.get(position);
        }
    }
}
