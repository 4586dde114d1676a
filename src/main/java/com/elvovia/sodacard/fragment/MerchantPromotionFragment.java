/*
 * Shows a brand's ads as promotion cards inside BrandDetailActivityV2. Tapping a card opens its
 * link, and the activity's controls hide while the list is being dragged. newInstance packs the
 * membership and the brand into the arguments. init reads the brand back, and its ads become the
 * adapter's rows.
 */
package com.elvovia.sodacard.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvovia.data.Ad;
import com.elvovia.data.Brand;
import com.elvovia.data.Membership;
import com.elvovia.manager.LinkManager;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.activity.BrandDetailActivityV2;
import com.elvovia.sodacard.activity.WebviewActivity;
import com.elvovia.ui.DataRecyclerViewAdapter;
import com.elvovia.util.SpacesItemDecoration;
import com.soda.mobile.android.R;

public class MerchantPromotionFragment extends BaseFragment
{
	private RecyclerView recyclerView;
	private Brand brand;
	private PromotionAdapter adapter;
	
	public static MerchantPromotionFragment newInstance(Membership membership, Brand brand)
	{
		Bundle args = new Bundle();
		args.putSerializable("membership", membership);
		args.putSerializable("brand", brand);
		MerchantPromotionFragment fragment = new MerchantPromotionFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void init()
	{
		brand  = (Brand) getArguments().getSerializable("brand");
		recyclerView = (RecyclerView) aq.id(R.id.rv_promotion).getView();
		recyclerView.setLayoutManager(new LinearLayoutManager(act));
		adapter = new PromotionAdapter();
		
		// The rows are exactly brand.getAds(), read once here; the list does not change after
		// init.
		adapter.setData(brand.getAds());
		recyclerView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.explore_item_offset_half)));
		recyclerView.setAdapter(adapter);
		
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState)
			{
				super.onScrollStateChanged(recyclerView, newState);
				
				// hide the activity controls only while the user drags the list
				BrandDetailActivityV2 bdActivity = (BrandDetailActivityV2) act;
				switch (newState) {
		        case RecyclerView.SCROLL_STATE_DRAGGING:
		        	bdActivity.hideControl(true);
		            break;
		        // Settling and idle both show the controls again, so a fling after the finger
		        // lifts brings them back.
		        default:
		        	bdActivity.hideControl(false);
		            break;
				}
				
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				super.onScrolled(recyclerView, dx, dy);
			}
			
		});
		
	}

	/**
	 * Opens the row's ad link as the home's ad banner does (MembershipListFragment.AdFragment.handleUrl):
	 * the app's own links through LinkManager, any other in the web view.
	 */
	public void itemClicked(View v)
	{
		// The tag is the Ad set in drawView; its "default" link supplies the URL.
		String url = ((Ad) v.getTag()).getLink("default").getUrl();
		if (url.contains("sodacard"))
		{
			LinkManager.getDefault().setpDialog(act.getProgressDialog());
			LinkManager.getDefault().redirect3(url);
		}
		else
			WebviewActivity.start(act, url, true);
	}

	@Override
	protected int getContainerView()
	{
		return R.layout.fragment_merchant_promotion;
	}

	private class PromotionAdapter extends DataRecyclerViewAdapter<Ad>
	{

		@Override
		protected int getItemLayout()
		{
			return R.layout.list_item_merchant_promotion;
		}

		@Override
		protected void initView(View view)
		{
			// Attached once per created view; drawView re-tags the view on each bind, so
			// itemClicked sees the ad currently shown.
			aq2.recycle(view).clicked(MerchantPromotionFragment.this, "itemClicked");
		}

		@Override
		protected void drawView(View view, int position)
		{
			Ad ad = get(position);
			aq2.recycle(view).tag(ad);
			aq2.id(R.id.tv_brand_promo_header).text(ad.getName());
			aq2.id(R.id.tv_brand_promo_content).text(ad.getDesc());
			// Each card uses the ad's "default" image.
			aq2.id(R.id.iv_brand_promo).glide(ad.getImage("default"));

		}

	}
}
