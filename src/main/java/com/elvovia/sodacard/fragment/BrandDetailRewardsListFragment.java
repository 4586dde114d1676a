/*
 * Shows a brand's offers as a vertical list topped by a single banner header row. init reads the
 * brand, membership and store from the arguments, falling back to the profile's membership for the
 * brand, and caches the member's points. It then fills OfferRecyclerViewAdapter and lets
 * initHeader wrap it in a sectioned adapter whose position 0 is the banner. SpacesItemDecoration
 * hooks the banner's click each time it is laid out. Tapping a row opens the reward detail screen,
 * and tapping the banner asks the host activity to show the referral view; while the list is being
 * dragged, the host's controls are hidden. AdFragment and AdAdapter page through the
 * HelperUtil.getDummyAd list.
 */
package com.elvovia.sodacard.fragment;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvovia.base.data.Image;
import com.elvovia.data.Ad;
import com.elvovia.data.Brand;
import com.elvovia.data.Membership;
import com.elvovia.data.Offer;
import com.elvovia.data.Reward;
import com.elvovia.data.Store;
import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.activity.BrandDetailActivityV2;
import com.elvovia.sodacard.activity.RewardDetailActivity;
import com.elvovia.sodacard.interfaces.EnumObjects;
import com.elvovia.ui.AutoScrollViewPager;
import com.elvovia.ui.DataRecyclerViewAdapter;
import com.elvovia.ui.SimpleSectionedRecyclerViewAdapter;
import com.elvovia.util.HelperUtil;
import com.elvovia.util.StringUtil;
import com.androidquery.util.AQUtility;
import com.bumptech.glide.Glide;
import com.soda.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

public class BrandDetailRewardsListFragment extends BaseFragment {
  private Brand brand;
  private Membership membership;
  private Store store;
  private OfferRecyclerViewAdapter offerAdapter;
  /**
   * Compared with each reward's cost in drawView; stays 0 when there is no membership or reading
   * its points throws.
   */
  private long currentPoints = 0;
  private SimpleSectionedRecyclerViewAdapter mSectionedAdapter;
  private AutoScrollViewPager viewPager;
  private List<Ad> adsList;
  private Runnable runnable;
  private Handler handler = new Handler();

  public RecyclerView recyclerView;
  /**
   * Guards initHeader so the decoration is added only on the first call; initHeader sets it true
   * at its end.
   */
  private boolean hasDecor = false;
  public LinearLayoutManager lManager;

  /**
   * The membership may be passed as null; init then looks it up from the profile by brand id.
   */
  public static BrandDetailRewardsListFragment newInstance(Brand brand, Membership membership, Store store) {
    BrandDetailRewardsListFragment self = new BrandDetailRewardsListFragment();
    Bundle args = new Bundle();
    args.putSerializable("brand", brand);
    args.putSerializable("membership", membership);
    args.putSerializable("store", store);
    self.setArguments(args);
    return self;
  }

  @Override
  protected void init() {
    setPageName(getString(R.string.page_name_merchant_reward));
    brand = (Brand) getArguments().getSerializable("brand");
    membership = (Membership) getArguments().getSerializable("membership");
    store = (Store) getArguments().getSerializable("store");
    // Fallback lookup; this can still yield null, which the try block below turns into 0 points.
    if(membership == null) {
      membership = ProfileManager.getDefault().getProfile().getMembership(brand.getId());
    }
    // A null membership raises a NullPointerException here, which is caught so the screen still
    // loads with 0 points.
    try {
      currentPoints = membership.getPoints();
    } catch(Exception e) {
      AQUtility.debug(e);
      currentPoints = 0;
    }
    AQUtility.debug("Currents points is " + currentPoints);
    // inits
    recyclerView = (RecyclerView) aq.id(R.id.rv_detail_rewards).getView();
    lManager = new LinearLayoutManager(recyclerView.getContext());
    recyclerView.setLayoutManager(lManager);

    offerAdapter = new OfferRecyclerViewAdapter();
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
          super.onScrollStateChanged(recyclerView, newState);
          // The cast requires the host to be BrandDetailActivityV2, or a ClassCastException is
          // thrown on the first scroll.
          BrandDetailActivityV2 act = (BrandDetailActivityV2) BrandDetailRewardsListFragment.this.act;
          // Only an active drag hides the host's controls; idle and settling both show them again.
          if (newState!=RecyclerView.SCROLL_STATE_DRAGGING){
            act.hideControl(false);
          } else {
            act.hideControl(true);
          }
        }
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
          super.onScrolled(recyclerView, dx, dy);
        }
    });

    // getOffers must not be null. An empty list leaves the adapter without data and shows the
    // no-data view instead.
    if(brand.getOffers().size() > 0) {
      offerAdapter.setData(brand.getOffers());
    } else {
      showEmptyView(EnumObjects.DataStatusMode.NO_DATA);
    }

    // Must run after offerAdapter is created, because initHeader wraps that adapter.
    initHeader();

    // Vendor users also see the dummy detail view
    if(ah.isUserVendor()) {
      aq.id(R.id.view_detail_dummy).visible();
    }
  }

  /**
   * Keeps every public reward, and keeps a private one only if some membership offer has the same
   * reward id. For example, with a public reward A, a private reward B with id 7, and membership
   * offers for reward ids [3, 7], both are kept; with null offers only A is kept. The private
   * check compares the type case-insensitively with the type_private string.
   */
  private List<Reward> getDisplayedRewards(List<Reward> rewards) {
    List<Reward> displayedRewards = new ArrayList<Reward>();
    List<Offer> offers = membership.getOffers();
    for(int i=0; i<rewards.size(); i++) {
      if(rewards.get(i).getType().equalsIgnoreCase(getResources().getString(R.string.type_private))) {
        //private reward
          if(offers == null)
            continue;
          for(int j=0; j<membership.getOffers().size(); j++) {
            if(rewards.get(i).getId() == membership.getOffers().get(j).getRewardId()) {
              displayedRewards.add(rewards.get(i));
              break;

            }
            AQUtility.debug("reward id: "+ rewards.get(i).getId() + " vs  "+ membership.getOffers().get(j).getRewardId());

          }
      } else {
        //public
        displayedRewards.add(rewards.get(i));
      }
    }
    return displayedRewards;
  }

  /**
   * All offsets are zero, so no space is added; the real job is to attach the banner's click
   * handler to the child at position 0 whenever offsets are measured.
   */
  public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private int space;

    public SpacesItemDecoration(int space) {
      this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.top = 0;
        outRect.left = 0;
        outRect.right = 0;
        outRect.bottom = 0;

        // Position 0 is the header section added in initHeader, so this view is the banner, not an
        // offer row.
        if(parent.getChildPosition(view) == 0) {
            outRect.top = 0;
            outRect.left = 0;
            outRect.right = 0;
            initHeaderData(view);
        }
    }
  }

  private class OfferRecyclerViewAdapter extends DataRecyclerViewAdapter<Offer> {
    @Override
    protected int getItemLayout() {
      return R.layout.list_item_detail_rewards;
    }

    @Override
    protected void initView(View view) {
      AQUtility.debug("reward init view");
      // AQuery invokes rewardClicked on the fragment by name, so renaming that method breaks the
      // tap.
      aq2.recycle(view).clicked(BrandDetailRewardsListFragment.this, "rewardClicked");

    }

    @Override
    protected void drawView(View view, int position) {
      Offer o = get(position);
      // The tag carries the Offer to rewardClicked.
      aq2.recycle(view).tag(o);
      aq2.id(R.id.tv_detail_rewards_title).text(o.getReward().getName());
      // Shows a point cost only for a reward that costs points and an offer with no id yet;
      // everything else gets the free badge.
      if(o.getReward().getCost() > 0 && o.getId() == null) {
        aq2.id(R.id.tv_detail_rewards_item_points1).visibility(View.VISIBLE);
        aq2.id(R.id.iv_detail_rewards_item_free).visibility(View.INVISIBLE);

        aq2.id(R.id.tv_detail_rewards_item_points1).text("" + o.getReward().getCost());
        aq2.id(R.id.tv_detail_rewards_item_points2).text(StringUtil.changeTextToPlural(o.getReward().getCost(), getString(R.string.point_unit)));

        // The gray background is set first because rows are recycled; it becomes highlighted once
        // the member can afford the reward. With cost 50, 30 points stay gray and 60 points turn
        // highlighted.
        aq2.id(R.id.ll_detail_rewards_points_area).background(R.drawable.shape_circle_gray2);
        if(currentPoints >= o.getReward().getCost()) {
          aq2.id(R.id.ll_detail_rewards_points_area).background(R.drawable.shape_explore_points);
        }
      } else {
        aq2.id(R.id.tv_detail_rewards_item_points1).visibility(View.INVISIBLE);
        aq2.id(R.id.iv_detail_rewards_item_free).visibility(View.VISIBLE);
        aq2.id(R.id.tv_detail_rewards_item_points2).text(R.string.reward_cost_free);

        aq2.id(R.id.ll_detail_rewards_points_area).background(R.drawable.shape_explore_points);
      }

      // The connector is hidden on the last row and shown on the others. Both cases are set
      // explicitly because a recycled view may carry either state.
      if(position == this.getItemCount()-1) {
        aq2.id(R.id.view_detail_rewards_connector).visibility(View.INVISIBLE);
      }
      if(position < this.getItemCount()-1 && this.getItemCount() > 1) {
        aq2.id(R.id.view_detail_rewards_connector).visibility(View.VISIBLE);
      }

      // An empty or null hint clears the text so a recycled row doesn't keep the previous hint.
      if(o.getReward().getHint() != null && !o.getReward().getHint().isEmpty()) {
        aq2.id(R.id.tv_detail_rewards_title_hint).text(o.getReward().getHint());
      } else {
        aq2.id(R.id.tv_detail_rewards_title_hint).text("");
      }

      Image productImage = o.getReward().getImage("default");
      brand.getImage("landscape");

      // With a product image, the hint moves from the title area to the text beside the image;
      // without one, the image and that text are removed.
      if(productImage!=null) {
        aq2.id(R.id.iv_detail_rewards_item_product).visibility(View.VISIBLE);
        aq2.id(R.id.iv_detail_rewards_item_product).glide(productImage);
        aq2.id(R.id.tv_detail_rewards_title_hint).gone();
        aq2.id(R.id.tv_detail_rewards_item_product).visible();
        aq2.id(R.id.tv_detail_rewards_item_product).text(o.getReward().getHint());
      } else {
        aq2.id(R.id.iv_detail_rewards_item_product).visibility(View.GONE);
        aq2.id(R.id.tv_detail_rewards_title_hint).visible();
        aq2.id(R.id.tv_detail_rewards_item_product).gone();
      }

    }
  }


  /**
   * Reached through the click wiring in initView; views without an Offer tag are ignored.
   */
  public void rewardClicked(View view) {

    AQUtility.debug("reward clicked");
    Offer offer = (Offer) view.getTag();
    if (offer == null)
      return;

    Intent intent = new Intent(getActivity(), RewardDetailActivity.class);
    intent.putExtra("brand", brand);
    intent.putExtra("store", store);
    intent.putExtra("offer", offer);
    intent.putExtra("membership", membership);

    // An offer that already has an id has been received
    if(offer.getId() != null) {
      intent.putExtra("fromReceive", true);
    }

    // Started from the host activity with request code 0, so the result goes to the activity, not
    // this fragment.
    act.startActivityForResult(intent, 0);
  }

  private boolean isOfferFromMembership(Offer offerToFind) {
    if(membership.getOffers() != null && membership.getOffers().size()  > 0) {
      for(Offer offer: membership.getOffers()) {
      }
    }
    return false;
  }
  
  /**
   * Reads the ads from the profile's membership brand; any exception is swallowed and leaves
   * adsList as it was. It then sets up one untitled section at position 0, which
   * header_merchant_banner renders above the offers.
   */
  private void initHeader() {

    try {
      adsList = ProfileManager.getDefault().getProfile().getMembership().getBrand().getAds();
    } catch (Exception e) {
    }

    if(!hasDecor){
      recyclerView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.offset_10dp)));
    }

    List<SimpleSectionedRecyclerViewAdapter.Section> sections = new ArrayList<SimpleSectionedRecyclerViewAdapter.Section>();

    sections.add(new SimpleSectionedRecyclerViewAdapter.Section(0, ""));

    // The array is sized to the list so toArray fills it in place.
    SimpleSectionedRecyclerViewAdapter.Section[] dummy = new SimpleSectionedRecyclerViewAdapter.Section[ sections.size() ];
    mSectionedAdapter = new SimpleSectionedRecyclerViewAdapter(this.act, R.layout.header_merchant_banner, R.id.tv_dummy , offerAdapter);
    mSectionedAdapter.setSections(sections.toArray(dummy));
    recyclerView.setAdapter(mSectionedAdapter);
    hasDecor = true;
  }

  /**
   * Runs on each layout pass of the header and sets the same handler again each time.
   */
  private void initHeaderData(View view) {
    aq.id(view).clicked(this, "bannerClicked");
  }

  public void bannerClicked(View view) {
    AQUtility.debug("banner clicked");
    ((BrandDetailActivityV2)act).showReferral(true);
  }

  @Override
  protected int getContainerView() {
    return R.layout.fragment_detail_rewards_list;
  }

  /**
   * A banner page that loads the image at its position in HelperUtil.getDummyAd. Taps go to the
   * host's referral view, the same as the list banner.
   */
  public static class AdFragment extends BaseFragment {
    public static String KEY_AD = "key.ad";
    public static String KEY_AD_POSITION = "key.ad.position";
    private int position;
    private Ad ads;

    public static AdFragment newInstance(int position) {
      AdFragment self = new AdFragment();
      Bundle args = new Bundle();
      args.putInt(KEY_AD_POSITION, position);
      self.setArguments(args);
      return self;
    }

    @Override
    protected void init() {
      // The position must be within HelperUtil.getDummyAd, or get throws.
      position = getArguments().getInt(KEY_AD_POSITION);
      Glide.with(this).load(HelperUtil.getDummyAd().get(position)).into(aq.id(R.id.iv_slide_show).getImageView());
      aq.id(R.id.iv_slide_show).clicked(this, "bannerClicked");
    }

    public void bannerClicked(View view) {
      AQUtility.debug("banner clicked");
      ((BrandDetailActivityV2)act).showReferral(true);
    }

    @Override
    protected int getContainerView() {
      return R.layout.list_item_slide_show;
    }

  }

  /**
   * Makes one page per entry of HelperUtil.getDummyAd, creating a new AdFragment for each
   * requested position.
   */
  public class AdAdapter extends FragmentStatePagerAdapter {
    public AdAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      return AdFragment.newInstance(position);
    }

    @Override
    public int getCount() {
      return HelperUtil.getDummyAd().size();
    }
  }
}
