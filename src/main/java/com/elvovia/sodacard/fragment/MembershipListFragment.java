/*
 * Lists the signed-in profile's memberships and opens a brand's details when a row is tapped. When
 * the profile has no memberships, it shows a grid of brand logos and a "more" button, and switches
 * the parent tab. init wires the view handlers and calls loadMembership. loadMembership uses the
 * cached Profile or asks ProfileManager.refresh, which calls back profileCallback. profileCallback
 * fills the adapter, and initHeader then picks the plain adapter or a sectioned one whose first
 * row is an ad slide show. That slide show is set up lazily: the decoration's getItemOffsets posts
 * a runnable on the shared handler, and loading() cancels it if it is still pending.
 */
package com.elvovia.sodacard.fragment;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvovia.base.data.Image;
import com.elvovia.base.data.Link;
import com.elvovia.data.Ad;
import com.elvovia.data.Brand;
import com.elvovia.data.Membership;
import com.elvovia.data.Order;
import com.elvovia.data.Profile;
import com.elvovia.manager.LinkManager;
import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.activity.BrandDetailActivityV2;
import com.elvovia.sodacard.activity.OrderDetailActivity;
import com.elvovia.sodacard.activity.WebviewActivity;
import com.elvovia.sodacard.interfaces.EnumObjects;
import com.elvovia.ui.AutoScrollViewPager;
import com.elvovia.ui.DataRecyclerViewAdapter;
import com.elvovia.ui.SimpleSectionedRecyclerViewAdapter;
import com.elvovia.util.MerchantHelperUtil;
import com.elvovia.util.StringUtil;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements ProfileListner so that pm.refresh(this) can deliver the loaded profile to
 * profileCallback.
 */
public class MembershipListFragment extends BaseFragment implements ProfileManager.ProfileListner
{
	public static String EXPLORE_KEY = "ExploreKey";
	public static final int NUM_OF_SLIDE_IMG = 6;
	
	private RecyclerView recyclerView;
	private SwipeRefreshLayout swipeRefreshLayout;
	private MembershipRecyclerViewAdapter mAdapter;
	private SimpleSectionedRecyclerViewAdapter mSectionedAdapter;
	/**
	 * Set only through updateUI and read by showOrderClicked; it stays null until a non-null order
	 * arrives.
	 */
	private Order order;
	/**
	 * Shared by initHeader, the posted pager runnable and AdAdapter; null means there is no ad
	 * header.
	 */
	private List<Ad> adsList;
	
	@Override
	protected void init()
	{
		setPageName(getString(R.string.page_name_home_membership));
		swipeRefreshLayout = (SwipeRefreshLayout) aq.id(R.id.swipe).getView();
		recyclerView = (RecyclerView) aq.id(R.id.recycler).getView();

		// A null anywhere in the profile → membership → brand chain throws; the exception is
		// swallowed and adsList keeps its previous value.
		try
		{
			adsList = ProfileManager.getDefault().getProfile().getMembership().getBrand().getAds();
		}
		catch (Exception e)
		{
		}
		
		recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
		
		mAdapter = new MembershipRecyclerViewAdapter();
		
		// AQuery calls handlers by method name, so pulled, moreBrandsClicked and showOrderClicked
		// must stay public and keep these exact names.
		aq.id(R.id.swipe).pulled(this, "pulled");
		aq.id(R.id.b_membership_more).clicked(this, "moreBrandsClicked");
		aq.id(R.id.b_membership_view_orders).clicked(this, "showOrderClicked");
		
		// The logo grid is built before any data loads, so the no-members view is ready whenever
		// profileCallback shows it.
		initNoMembership();
		loadMembership(false);
		
	}
	
	/**
	 * A null order changes nothing, so the last non-null order and the visible button both stay.
	 */
	public void updateUI(Order order)
	{
		if (order != null)
		{
			aq.id(R.id.rv_membership_view_orders).visible();
			this.order = order;
		}
		
	}
	
	private void initNoMembership()
	{
		RecyclerView recyclerView = (RecyclerView) aq.id(R.id.rv_membership_brands).getView();
		// Four columns, so the eight logos fill two rows.
		recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
		LogoRecyclerViewAdapter mAdapter = new LogoRecyclerViewAdapter();
		recyclerView.addItemDecoration(new com.elvovia.util.SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.explore_item_offset)));
		recyclerView.setAdapter(mAdapter);
		mAdapter.setData(Arrays.asList(logoResources));
	}

	public void noDataClicked(View v)
	{
		loadMembership(true);
	}
	
	public void showOrderClicked(View v)
	{
		if (order != null)
			OrderDetailActivity.start(act, order);
		else
			act.showToast("no order");
	}
	
	/**
	 * Stopping the spinner also cancels a header setup that is still waiting on the handler.
	 */
	private void loading(boolean loading)
	{
		aq.id(R.id.swipe).refreshing(loading);
		
		if (handler != null && runnable != null)
		{
			handler.removeCallbacks(runnable);
		}
	}

	public void pulled()
	{
		AQUtility.debug("pulled");
		loadMembership(true);
	}
	
	/**
	 * Passing true discards the cached profile so a refresh is always requested. Pull-to-refresh
	 * and the retry tap pass true; init and onResume pass false.
	 */
	public void loadMembership(boolean forceRefresh) 
	{
        ProfileManager pm = ProfileManager.getDefault();
        Profile profile = pm.getProfile();
        
		if (forceRefresh)
			profile = null;

        if (profile != null)
            profileCallback(profile);
        else
            pm.refresh(this);
    }

	@Override
	public void profileCallback(Profile profile)
	{
		// profile is dereferenced right away, so the callback expects a non-null profile.
		loading(false);
		
		List<Membership> memberships = profile.getMemberships();
		try
		{
			// Recomputed on every callback; any failure clears it, which makes initHeader fall
			// back to the plain adapter.
			adsList = profile.getMembership().getBrand().getAds();
		}
		catch (Exception e)
		{
			adsList = null;
		}
		
		showEmptyView(EnumObjects.DataStatusMode.HAS_DATA);
		
		// Both no-members views are hidden first and shown again only in the empty branch below.
		aq.id(R.id.view_data_no_members).invisible();
		aq.id(R.id.b_membership_more).invisible();
		
		if (memberships != null && memberships.size() > 0)
		{
			mAdapter.setData(memberships);
			
			initHeader();
		}
		else //no membership, then let the user to select one
		{
			aq.id(R.id.view_data_no_members).visible();
			aq.id(R.id.b_membership_more).visible();
			
			try
			{
				((LoyaltyTabFragment)this.getParentFragment()).switchTabPosition(1);
				AQUtility.debug("Switch tab");
			}
			catch (Exception e)
			{
				AQUtility.debug("Somethings wrong",e);
			}
		}
		
		// Clears the flag that onResume checks, so returning to this screen does not reload until
		// something sets it again.
		ProfileManager.getDefault().setReload(false);
	}

	/**
	 * Only a non-empty adsList gets the sectioned adapter, with one empty-titled section at
	 * position 0. That inflates include_membership_header as adapter row 0 and shifts memberships
	 * down by one. The other two branches use the shared util decoration and mAdapter directly.
	 */
	private void initHeader()
	{
		if (adsList != null)
		{
			if (adsList.size() > 0)
			{
				// addItemDecoration stacks offsets, so decorate swaps the earlier decoration for the
				// one that belongs to the adapter set here.
				decorate(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.explore_item_offset)));
				
				List<SimpleSectionedRecyclerViewAdapter.Section> sections =new ArrayList<SimpleSectionedRecyclerViewAdapter.Section>();
		        sections.add(new SimpleSectionedRecyclerViewAdapter.Section(0, ""));
		         
		        //Add your adapter to the sectionAdapter
		        SimpleSectionedRecyclerViewAdapter.Section[] dummy = new SimpleSectionedRecyclerViewAdapter.Section[sections.size()];
		        mSectionedAdapter = new SimpleSectionedRecyclerViewAdapter(act,R.layout.include_membership_header,R.id.tv_dummy, mAdapter);
		        mSectionedAdapter.setSections(sections.toArray(dummy));
		        
		        recyclerView.setAdapter(mSectionedAdapter);
			}
			else
			{
				decorate(new com.elvovia.util.SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.explore_item_offset)));
				
				recyclerView.setAdapter(mAdapter);
			}
		}
		else
		{
			decorate(new com.elvovia.util.SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.explore_item_offset)));
			
			recyclerView.setAdapter(mAdapter);
		}
	}
	
	/**
	 * Removing the previous decoration first keeps only one decoration from this method on the
	 * list at a time.
	 */
	private void decorate(RecyclerView.ItemDecoration decoration)
	{
		if (decor != null)
			recyclerView.removeItemDecoration(decor);
		decor = decoration;
		recyclerView.addItemDecoration(decor);
	}
	
	private int offSetIndex = 0;
	
	/**
	 * Holds the pager set up most recently; initHeaderData compares it with the header's pager to
	 * skip repeated setup.
	 */
	private AutoScrollViewPager viewPager;
	
	private RecyclerView.ItemDecoration decor;
	
	private Runnable runnable;
	
	/**
	 * Runnables posted here run after the current layout pass instead of inside getItemOffsets.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Called from getItemOffsets, which runs on every layout. The pager setup is posted instead of
	 * run inline, once per header view; a new call drops the pending runnable and replaces it.
	 */
	private void initHeaderData(final View v)
	{
		// If the header view still holds the same pager, setup is skipped. A newly bound header
		// view fails this check and is set up again.
		if (viewPager != null && v.findViewById(R.id.vp_slide_show) == viewPager)
			return;
		if (runnable != null)
			handler.removeCallbacks(runnable);
		try 
        {   
			runnable = new Runnable() {
				
				@Override
				public void run()
				{
					viewPager = (AutoScrollViewPager) v.findViewById(R.id.vp_slide_show);
	    			CirclePageIndicator circlePageIndicator = (CirclePageIndicator) v.findViewById(R.id.cpi_slide_show_indicator);
	    			
	    			AdAdapter adapter = new AdAdapter(getChildFragmentManager());
	    			circlePageIndicator.setSnap(true);
	    			viewPager.setAdapter(adapter);
	    			
	    			// Keeps every ad page alive; for example, 3 ads give a limit of 3, so no page
	    			// is destroyed while cycling.
	    			if (adsList != null)
	    				viewPager.setOffscreenPageLimit(adsList.size());
	    			
	    			// Pages advance every 7000 ms, and a touch stops the auto-scroll.
	    			viewPager.startAutoScroll(7000);
	    			viewPager.setInterval(7000);
	    			viewPager.setAutoScrollDurationFactor(7);
	    			viewPager.setStopScrollWhenTouch(true);
	    			viewPager.setCycle(true);
	    			circlePageIndicator.setViewPager(viewPager);
				}
		    };
		    handler.post(runnable);
        } 
        catch (Exception e) 
        {
        	AQUtility.debug(e);
        }
	}
	
	public void moreBrandsClicked(View v)
	{
		AQUtility.debug("more brands clicked");
		try
		{
			((LoyaltyTabFragment)this.getParentFragment()).switchTabPosition(1);
			AQUtility.debug("Switch tab");
		}
		catch (Exception e)
		{
			AQUtility.debug("Somethings wrong",e);
		}
	}
	
	/**
	 * The tag is the Membership that drawView set on the row.
	 */
	public void itemClicked(View v)
	{
		AQUtility.debug("clicked");
		Membership membership = (Membership) v.getTag();
		Brand brand = membership.getBrand();
		AQUtility.debug(membership);
		Intent i = new Intent(getActivity(), BrandDetailActivityV2.class);
		i.putExtra("brand", brand);
		i.putExtra("membership", membership);
		act.startActivity(i);
	}
	
	/**
	 * Eight logo drawables, in the order they appear in the grid.
	 */
	private Integer [] logoResources = {R.drawable.logo_pizza,R.drawable.logo_hdf,R.drawable.logo_satay,R.drawable.logo_korean,R.drawable.logo_dolci,R.drawable.logo_habit,R.drawable.logo_prince,R.drawable.logo_ramen};
	
	private class LogoRecyclerViewAdapter extends DataRecyclerViewAdapter<Integer>
	{

		@Override
		protected int getItemLayout()
		{
			return R.layout.list_item_membership_logo;
		}

		@Override
		protected void initView(View view)
		{

		}

		@Override
		protected void drawView(View view, int position)
		{
			Integer ad = get(position);
			aq2.recycle(view).tag(ad);
			// Reads the array by position rather than the bound item; both match because setData
			// received this same array.
			aq2.id(R.id.iv_no_membership_logo).image(logoResources[position]);

		}

	}
	
	private class MembershipRecyclerViewAdapter extends DataRecyclerViewAdapter<Membership>
	{

		@Override
		protected int getItemLayout()
		{
			return R.layout.list_item_membership;
		}

		@Override
		protected void initView(View view)
		{
			// The handler is attached once per created view; drawView re-tags the view on each
			// bind, so a click sees the current membership.
			aq2.recycle(view).clicked(MembershipListFragment.this, "itemClicked");
		}

		@Override
		protected void drawView(View view, int position)
		{
			Membership membership = get(position);
			Brand brand = membership.getBrand();

			aq2.recycle(view).tag(membership);
			aq2.id(R.id.tv_stores_title).text(brand.getName());
			String newPointsText = StringUtil.formatToNumberLetter(membership.getPoints());

			aq2.id(R.id.tv_stores_item_points1).text(newPointsText);
			// The unit string is pluralised from the same points value shown in the line above.
			aq2.id(R.id.tv_stores_item_points2).text(StringUtil.changeTextToPlural(membership.getPoints(), getString(R.string.point_unit)));

			Image largeLogo = brand.getImage("logo");
			aq2.id(R.id.iv_stores_item_logo).glide(largeLogo);

			Image pImage = brand.getImage("landscape");
			
			aq2.id(R.id.iv_stores_item_product).glide(pImage);

			// A row whose brand has no "landscape" image hides the product image.
			if (pImage != null)
			{	
				aq2.id(R.id.iv_stores_item_product).visibility(View.VISIBLE);
				aq2.id(R.id.iv_stores_item_product).glide(pImage);
			}
			else
			{
				aq2.id(R.id.iv_stores_item_product).visibility(View.GONE);
			}
			
			// Without the reward feature, the points area turns invisible but keeps its space, so
			// row heights stay equal.
			if (MerchantHelperUtil.isMerchantHasFeature(brand, getString(R.string.feature_reward)))
			{
				aq2.id(R.id.ll_stores_points_area).visible();
			}
			else
			{
				aq2.id(R.id.ll_stores_points_area).invisible();
			}

		}
	}

	/**
	 * Differs from the util decoration: child position 0 gets no top, left or right spacing and
	 * triggers the slide-show setup. It is used only when the sectioned adapter is set, where
	 * position 0 is the ad header.
	 */
	public class SpacesItemDecoration extends RecyclerView.ItemDecoration
	{
	    private int space;

	    public SpacesItemDecoration(int space)
	    {
	        this.space = space;
	    }

	    @Override
	    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
	    {
	        outRect.left = space;
	        outRect.right = space;
	        outRect.bottom = space;

	        // the first item is the ad header: no spacing, and set up its slide show
	        if (parent.getChildPosition(view) == 0)
	        {
	        	outRect.top = 0;
	        	outRect.left = 0;
	            outRect.right = 0;
	            initHeaderData(view);
	        }
	    }
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		AQUtility.debug("membership list on resume");
		// Reloads from the cached profile only when ProfileManager marks a reload as needed.
		if (ProfileManager.getDefault().reload())
			loadMembership(false);
	}
	
	@Override
    protected void refreshUI()
    {
          
    }
	
	@Override
	protected int getContainerView()
	{
		return R.layout.fragment_membership_list;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Reads adsList at call time, so the page count follows whatever list the last callback
	 * stored.
	 */
	public class AdAdapter extends FragmentStatePagerAdapter
	{

        public AdAdapter(FragmentManager fm) 
        {
            super(fm);
        }
 
        @Override
        public Fragment getItem(int position) 
        {
            return AdFragment.newInstance(position, adsList.get(position));
        }
 
        @Override
        public int getCount() 
        {
            return adsList.size();
        }

    }
	
	/**
	 * One slide-show page; the ad travels in the arguments as a Serializable, so the page can be
	 * rebuilt from them.
	 */
	public static class AdFragment extends BaseFragment
	{
		public static String KEY_AD = "key.ad";
		public static String KEY_AD_POSITION = "key.ad.position";
		
		private int position;
		private Ad ads;

		public static AdFragment newInstance(int position, Ad ads)
		{
			AdFragment fragment = new AdFragment();

			Bundle args = new Bundle();
			args.putInt(KEY_AD_POSITION, position);
			args.putSerializable(KEY_AD, ads);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		protected void init()
		{
			position = getArguments().getInt(KEY_AD_POSITION);
			ads = (Ad) getArguments().getSerializable(KEY_AD);
			
			aq.id(R.id.iv_slide_show).glide(ads.getImage());
			// The Ad is stored as the tag so that bannerClicked can read it from the clicked view.
			aq.id(R.id.iv_slide_show).tag(ads).clicked(this, "bannerClicked");
		}
		
		public void bannerClicked(View v){
			AQUtility.debug("banner clicked");
			
			Ad ad = (Ad) v.getTag();
			Link link = ad.getLink("default");
			
			AQUtility.debug("jLink",link.getUrl());
			
			handleUrl(link);
		}
		
		public void handleUrl(Link link){
			String url = link.getUrl();
			
			if (url.contains("sodacard")){
				String [] jLink = url.replace("//", "/").split("/");
				
				if (jLink.length == 0){
					WebviewActivity.start(act, url,true);
				}
				else {
					if (jLink.length > 2)
						AQUtility.debug("url testing",jLink[2]);
					LinkManager.getDefault().setpDialog(act.getProgressDialog());
					LinkManager.getDefault().redirect3(url);
				}
			}
			else {
				WebviewActivity.start(act, url,true);
			}
		}
		
		@Override
		protected int getContainerView()
		{
			return R.layout.list_item_slide_show;
		}
	}
}
