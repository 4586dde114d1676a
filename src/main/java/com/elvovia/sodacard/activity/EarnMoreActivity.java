/*
 * Shows the ways a user can earn points for one brand and opens a dialog for the row that is
 * tapped. init reads the brand and membership from the intent, building the rows with
 * getEarnMoreData and handing them to EarnAdapter. If the intent has no membership, init takes it
 * from the profile instead. Each bound row view carries its EarnMore item as its tag, and
 * earnClicked reads that tag to choose the check-in, like or share dialog. The like dialog calls
 * back through refreshFromLike to rebuild the rows. onActivityResult passes login results to the
 * shared Facebook callback manager and then refreshes the profile.
 */
package com.elvovia.sodacard.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.elvovia.data.Brand;
import com.elvovia.data.Membership;
import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.BaseActivity;
import com.elvovia.sodacard.MainApplication;
import com.elvovia.sodacard.dialog.CheckinDialog;
import com.elvovia.sodacard.dialog.LikeDialog;
import com.elvovia.sodacard.dialog.ShareDialog;
import com.elvovia.ui.DataRecyclerViewAdapter;
import com.elvovia.util.PrefUtility;
import com.elvovia.util.StringUtil;
import com.elvovia.util.TrackerUtil;
import com.androidquery.util.AQUtility;
import com.facebook.internal.CallbackManagerImpl;
import com.soda.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

public class EarnMoreActivity extends BaseActivity implements LikeDialog.ActivityRefresh {

    /**
     * Set in init. Every row's text and point count, and every dialog, read from it, so it must be
     * set before the adapter draws.
     */
    private Brand brand;
    private EarnAdapter adapter;
    private List<EarnMore> listEarnMore;
    /**
     * Passed to each dialog. At startup its liked flag decides whether the like row is built.
     */
    private Membership membership;
    private RecyclerView recyclerView;

    @Override

    protected void init(Bundle savedInstanceState) {
        // getExtras() is used without a null check, so the activity must be started with a bundle
        // holding a "brand" extra. "membership" may be missing.
        brand = (Brand) getIntent().getExtras().getSerializable("brand");
        membership = (Membership) getIntent().getExtras().getSerializable("membership");

        if(membership == null){
            // If there is no membership extra, look it up in the current profile by brand id. init
            // then calls isLiked() on the result, so the profile must hold a membership for this
            // brand.
            membership = ProfileManager.getDefault().getProfile().getMembership(brand.getId());
        }
        Toolbar toolbar = (Toolbar) aq.id(R.id.tb_brand).getView();
        setSupportActionBar(toolbar);
        /*Set toolbar*/
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.earn_more_points));

        StringUtil.formatToNumberLetter(brand.getCheckinPoints());
        aq.id(R.id.iv_close).clicked(this,"closeClicked");

        // setStatusBarColor only exists from API 21, so older devices keep their default status
        // bar.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.merchant_solid_2));
        }

        recyclerView = (RecyclerView) aq.id(R.id.rv_brand).getView();
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // The decoration gives only the first row a top offset of this size.
        recyclerView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.default_line_indicator_line_width)));
        adapter = new EarnAdapter();
        recyclerView.setAdapter(adapter);

        // If the membership is already liked, the like row is left out.
        listEarnMore = getEarnMoreData(membership.isLiked());
        adapter.setData(listEarnMore);
        AQUtility.debug("Earn more data", adapter.getItemCount());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void refreshFromLike(boolean isLiked) {
        // Whatever value arrives, the rows are rebuilt as liked. This drops the like row, leaving
        // check-in and, in dev builds, share.
        listEarnMore = getEarnMoreData(true);
        adapter.setData(listEarnMore);
    }

    private enum EarnType {
        EARN_CHECKIN,
        EARN_LIKE,
        EARN_SHARE
    }

    /**
     * Binds EarnMore rows into list_item_earn_more views. It uses the same check-in point count of
     * the brand for every row.
     */
    private class EarnAdapter extends DataRecyclerViewAdapter<EarnMore> {

        @Override
        protected void initView(View view) {
            AQUtility.debug("init earn more view");
            // Every row sends clicks to earnClicked. Which item was tapped is carried by the view
            // tag that drawView sets.
            aq2.recycle(view).clicked(EarnMoreActivity.this, "earnClicked");
        }

        @Override
        protected void drawView(View view, int position) {
            EarnMore earnMore = get(position);
            // The tag is reset on each bind because row views are recycled. earnClicked depends on
            // it to find the tapped item.
            aq2.recycle(view).tag(earnMore);
            AQUtility.debug("Earn more data", earnMore.getBrandName());
            aq2.id(R.id.rv_earn_logo).background(earnMore.getSrcDrawable());
            // Like and share rows (showPoints true) show a formatted "+" points label next to an
            // icon image. The check-in row hides both and shows the raw count inside the circle
            // text, for example "+20" for 20 points.
            if (earnMore.showPoints) {
                aq2.id(R.id.tv_earn_points).visible();
                CharSequence points = "+"+StringUtil.formatToNumberLetter(brand.getCheckinPoints());
                aq2.id(R.id.tv_earn_points).text(points);
                aq2.id(R.id.tv_earn_ic).invisible();
                aq2.id(R.id.iv_earn_ic).visible();
                aq2.id(R.id.iv_earn_ic).image(earnMore.getImgSrc());
            } else {
                aq2.id(R.id.tv_earn_points).invisible();
                aq2.id(R.id.iv_earn_ic).invisible();

                CharSequence points = "+"+brand.getCheckinPoints();

                aq2.id(R.id.tv_earn_ic).visible();
                aq2.id(R.id.tv_earn_ic).text(points);
            }

            String pointsText = StringUtil.changeTextToPlural(brand.getCheckinPoints(), getString(R.string.point_unit));
            // The title is a format pattern. It receives the brand name, the check-in points and
            // the pluralised unit, in that order. The share row passes an empty brand name.
            String nameText = String.format(earnMore.getTitle(), earnMore.getBrandName(), brand.getCheckinPoints(), pointsText);
            aq2.id(R.id.tv_earn_name).text(nameText);

            aq2.id(R.id.tv_earn_type).text(earnMore.getEarnType());

            // The connector is hidden on the last row and shown on the rest. Both branches are
            // needed because a recycled view keeps its old visibility. With three rows, positions
            // 0 and 1 show it and position 2 hides it.
            if (position == getItemCount()-1){
                aq2.id(R.id.view_dummy_connect).invisible();
            }
            if(position < getItemCount()-1 && getItemCount()>1){
                aq2.id(R.id.view_dummy_connect).visible();
            }
        }

        @Override
        protected int getItemLayout() {
            return R.layout.list_item_earn_more;
        }
    }

    public void closeClicked(View view){
        AQUtility.debug("close clicked");
        finish();
    }

    public void earnClicked(View view) {
        AQUtility.debug("earnmore clicked", "earn");
        // The tag comes from drawView, so the clicked view must be a bound row.
        EarnMore earnMore = (EarnMore) view.getTag();
        TrackerUtil.trackEvent(getString(R.string.event_category_button), getString(R.string.event_action_earn), brand.getName());
        DialogFragment newFragment = null;
        switch (earnMore.getType()) {
            case EARN_CHECKIN:
                newFragment = CheckinDialog.newInstance(brand, membership);
                break;
            case EARN_LIKE:
                newFragment = LikeDialog.newInstance(brand, membership);
                break;
            case EARN_SHARE:
                newFragment = ShareDialog.newInstance(brand, membership);
                break;
        }
        // A fragment already shown under the "dialog" tag is removed in this same transaction
        // before the new one is shown. Adding to the back stack lets Back dismiss the dialog.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Create and show the dialog.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        newFragment.show(ft, "dialog");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Facebook login request code is forwarded to the callback manager. The profile
        // is refreshed after every result, whatever the code.
        if(requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()){
            AQUtility.debug("facebook connect", "activity");
            MainApplication.getFacebookCallbackManager().onActivityResult(requestCode, resultCode, data);
        }
        refreshProfile();
    }

    private void refreshProfile() {
        ProfileManager.getDefault().refresh();
    }

    /**
     * Rows are built in the order check-in, like, share. Like is added only when the brand has a
     * Facebook id and withLiked is false. Share is added only when PrefUtility.isDev() is true.
     * For example, an unliked brand with a Facebook id, outside dev, gives two rows.
     */
    private List<EarnMore> getEarnMoreData(boolean withLiked) {
        List<EarnMore> earnMoreList = new ArrayList<>();

        String earnMoreDesc1 = getString(R.string.earn_more_desc1);
        String earnMoreDesc2 = getString(R.string.earn_more_desc2);
        String earnMoreDesc3 = getString(R.string.earn_more_desc3);

        // Check-in has no icon image (0) and showPoints false, so drawView uses its text-only
        // branch.
        EarnMore itemCheckin = new EarnMore(brand.getName(), R.drawable.shape_circle_orange, 0, earnMoreDesc1, getString(R.string.point_unit), false, EarnType.EARN_CHECKIN);
        EarnMore itemLike = new EarnMore(brand.getName(), R.drawable.shape_circle_blue, R.drawable.brand_like_ic_2, earnMoreDesc2, getString(R.string.brand_tab_title_like), true, EarnType.EARN_LIKE);
        EarnMore itemShare = new EarnMore("", R.drawable.shape_circle_green, R.drawable.brand_share_ic_2, earnMoreDesc3, getString(R.string.share), true, EarnType.EARN_SHARE);

        earnMoreList.add(itemCheckin);
        if (brand.getFbId() != null && !withLiked) {
            earnMoreList.add(itemLike);
        }
        // share is only offered in dev builds
        if (PrefUtility.isDev()) earnMoreList.add(itemShare);
        return earnMoreList;
    }

    /**
     * One row. It holds the brand name for the title format, the circle background, an optional
     * icon, the title pattern, and the label shown in tv_earn_type. It also holds the layout flag
     * and the type that earnClicked switches on.
     */
    public class EarnMore {
        private String brandName;
        private int srcDrawable;
        private String title;
        private String earnType;
        private boolean showPoints;
        private int imgSrc;
        private EarnType type;

        public EarnMore(String brandName, int srcDrawable, int imgSrc, String title, String earnType, boolean showPoints, EarnType type) {
            this.brandName = brandName;
            this.srcDrawable = srcDrawable;
            this.title = title;
            this.earnType = earnType;
            this.showPoints = showPoints;
            this.imgSrc = imgSrc;
            this.type = type;
        }

        public int getSrcDrawable() {
            return srcDrawable;
        }

        public void setSrcDrawable(int srcDrawable) {
            this.srcDrawable = srcDrawable;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getEarnType() {
            return earnType;
        }

        public void setEarnType(String earnType) {
            this.earnType = earnType;
        }

        public boolean isShowPoints() {
            return showPoints;
        }

        public void setShowPoints(boolean showPoints) {
            this.showPoints = showPoints;
        }

        public String getBrandName() {
            return brandName;
        }

        public void setBrandName(String brandName) {
            this.brandName = brandName;
        }

        public int getImgSrc() {
            return imgSrc;
        }

        public void setImgSrc(int imgSrc) {
            this.imgSrc = imgSrc;
        }

        public EarnType getType() {
            return type;
        }

        public void setType(EarnType type) {
            this.type = type;
        }
    }

    /**
     * Adds space above the list only. Later rows get no extra offset from it.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            // Add top margin only for the first item
            if (parent.getChildPosition(view) == 0)
                outRect.top = space;
        }
    }

    /**
     * Uses the activity_brand_menu layout, which must contain tb_brand, iv_close and rv_brand,
     * since init looks them up.
     */
    @Override
    protected int getLayout() {
        return R.layout.activity_brand_menu;
    }

}
