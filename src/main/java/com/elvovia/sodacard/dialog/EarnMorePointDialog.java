/*
 * Shows a full-screen list of three ways to earn points for one brand (check-in, like and share),
 * and opens the matching dialog when a row is tapped. newInstance stores the brand and an optional
 * membership in the arguments. init reads them back, fills the toolbar and header, and then wires
 * a RecyclerView to an EarnAdapter fed by the rows from getEarnMoreDate. Each drawn row carries
 * its EarnMore as the view tag, and earnClicked reads that tag to pick CheckinDialog, LikeDialog
 * or ShareDialog. Click handlers are bound by method name through the AQuery helpers, so renaming
 * closeClicked or earnClicked breaks the binding.
 */
package com.elvovia.sodacard.dialog;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.elvovia.data.Brand;
import com.elvovia.data.Membership;
import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.BaseDialogFragment;
import com.elvovia.ui.DataRecyclerViewAdapter;
import com.elvovia.util.StringUtil;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for earning points
 */
public class EarnMorePointDialog extends BaseDialogFragment {
    private Brand brand;
    private Membership membership;

    private RecyclerView recyclerView;

    private List<EarnMore> listEarnMore;

    /**
     * One row of the earn list. title is a format string, later filled with the brand name, the
     * brand's check-in points and the pluralised unit. earnType is the short label shown under it,
     * and srcDrawable is the circle background. imgSrc is an icon drawn only when showPoints is
     * true, and type decides which dialog earnClicked opens.
     */
    public class EarnMore {
        private String brandName;
        private int srcDrawable;
        private int imgSrc;
        private String title;
        private String earnType;
        private boolean showPoints;
        private EarnType type;

        public EarnMore(String brandName, int srcDrawable, int imgSrc, String title,
                        String earnType, boolean showPoints, EarnType type) {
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
     * Selects the follow-up dialog in earnClicked; getEarnMoreDate builds one row for each value.
     */
    private enum EarnType {EARN_CHECKIN, EARN_LIKE, EARN_SHARE}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set here, before the dialog's view is created, so the no-frame theme
        // applies to it.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_NoActionBar);
    }

    /**
     * Both objects go into the arguments as Serializable under the keys that init reads back, so
     * they survive fragment recreation. membership may be null.
     */
    public static EarnMorePointDialog newInstance(Brand brand, Membership membership) {
        EarnMorePointDialog fragment = new EarnMorePointDialog();
        Bundle args = new Bundle();
        args.putSerializable("brand", brand);
        args.putSerializable("membership", membership);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void init() {
        brand = (Brand) getArguments().getSerializable("brand");
        membership = (Membership) getArguments().getSerializable("membership");
        // A null membership falls back to the signed-in profile's membership for this brand's id.
        // The result is passed unchanged to whichever dialog earnClicked opens.
        if (membership == null)
            membership = ProfileManager.getDefault().getProfile().getMembership(brand.getId());

        Toolbar toolbar = (Toolbar) aq.id(R.id.tb_brand).getView();
        toolbar.setTitle(getString(R.string.earn_more_points));

        aq.id(R.id.tv_brand_title).backgroundColor(getResources().getColor(R.color.merchant_solid_2));
        aq.id(R.id.tv_brand_title).text(getString(R.string.earn_more_points));

        aq.id(R.id.tv_brand_home).visible();
        // The header badge shows the brand's check-in points, formatted by formatToNumberLetter
        // and prefixed with a plus sign.
        String point = StringUtil.formatToNumberLetter(brand.getCheckinPoints());
        aq.id(R.id.tv_brand_home).text("+" + point);

        aq.id(R.id.iv_brand_home).gone();
        aq.id(R.id.rl_brand_home).background(R.drawable.shape_white_stroke_orange_bg);
        // closeClicked is looked up by name on this fragment.
        aq.id(R.id.iv_close).clicked(this, "closeClicked");

        recyclerView = (RecyclerView) aq.id(R.id.rv_brand).getView();

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(recyclerView.getContext());

        recyclerView.setLayoutManager(mLayoutManager);

        // add some space above the first element of the list
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.default_line_indicator_line_width);
        recyclerView.addItemDecoration(new SpacesItemDecoration(spacingInPixels));

        EarnAdapter earnAdapter = new EarnAdapter();
        recyclerView.setAdapter(earnAdapter);

        // The rows are kept in listEarnMore and handed to the adapter, which is already attached
        // to the RecyclerView.
        listEarnMore = getEarnMoreDate();
        earnAdapter.setData(listEarnMore);

        AQUtility.debug("Earn more data", earnAdapter.getItemCount());
    }

    /**
     * Adds space only above the child at position 0. Every other row keeps zero offsets because
     * outRect is left untouched.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            if (parent.getChildPosition(view) == 0) {
                outRect.top = space;
            }
        }
    }

    /**
     * Dismisses the underlying dialog directly; init binds it by name to the close icon.
     */
    public void closeClicked(View v) {
        AQUtility.debug("close clicked");
        getDialog().dismiss();
    }

    private class EarnAdapter extends DataRecyclerViewAdapter<EarnMore> {
        @Override
        protected void initView(View v) {
            AQUtility.debug("init earn more view");
            // Binds each newly inflated row to earnClicked once. Which row was tapped comes from
            // the tag that drawView sets, so recycled views can keep the same listener.
            aq2.recycle(v).clicked(EarnMorePointDialog.this, "earnClicked");
        }

        @Override
        protected void drawView(View convertView, int position) {
            EarnMore earnMore = get(position);

            // Tagging the row with its EarnMore is what lets earnClicked know which row was
            // tapped.
            aq2.recycle(convertView).tag(earnMore);

            AQUtility.debug("Earn more data", earnMore.getBrandName());

            aq2.id(R.id.rv_earn_logo).background(earnMore.getSrcDrawable());

            // Rows with showPoints show the formatted check-in points and the row icon, and hide
            // the text icon. Other rows (only check-in here) hide both and show the raw,
            // unformatted number in tv_earn_ic instead.
            if (earnMore.showPoints) {
                aq2.id(R.id.tv_earn_points).visible();

                String point = "+" + StringUtil.formatToNumberLetter(brand.getCheckinPoints());
                aq2.id(R.id.tv_earn_points).text(point);

                aq2.id(R.id.tv_earn_ic).invisible();
                aq2.id(R.id.iv_earn_ic).visible();
                aq2.id(R.id.iv_earn_ic).image(earnMore.getImgSrc());

            } else {
                aq2.id(R.id.tv_earn_points).invisible();
                aq2.id(R.id.iv_earn_ic).invisible();

                String point = "+" + brand.getCheckinPoints();

                aq2.id(R.id.tv_earn_ic).visible();
                aq2.id(R.id.tv_earn_ic).text(point);

            }

            String postfix = StringUtil.changeTextToPlural(brand.getCheckinPoints(), getString(R.string.point_unit));
            // The format arguments are, in order, the brand name, the check-in points and the
            // unit; the share row passes an empty brand name.
            String title = String.format(earnMore.getTitle(), earnMore.getBrandName(), brand.getCheckinPoints(), postfix);
            aq2.id(R.id.tv_earn_name).text(title);
            aq2.id(R.id.tv_earn_type).text(earnMore.getEarnType());

            // Both checks are needed because views are recycled: a view hidden as the last row
            // must be shown again when it is reused higher up. With three rows, positions 0 and 1
            // show view_dummy_connect and position 2 hides it.
            if (position == getItemCount() - 1) {
                aq2.id(R.id.view_dummy_connect).invisible();
            }
            if (position < getItemCount() - 1 && getItemCount() > 1) {
                aq2.id(R.id.view_dummy_connect).visible();
            }
        }

        @Override
        protected int getItemLayout() {
            return R.layout.list_item_earn_more;
        }
    }

    /**
     * Builds the three rows in display order: check-in first (so it gets the top spacing), then
     * like, then share. Only like and share set showPoints and an icon. Check-in passes 0 as
     * imgSrc, which drawView never loads because showPoints is false.
     */
    private List<EarnMore> getEarnMoreDate() {
        List<EarnMore> datas = new ArrayList<>();

        String earnCheckin = getString(R.string.earn_more_desc1);
        String earnLike = getString(R.string.earn_more_desc2);
        String earnShare = getString(R.string.earn_more_desc3);

        EarnMore checkIn = new EarnMore(brand.getName(), R.drawable.shape_circle_orange, 0,
                earnCheckin, getString(R.string.point_unit), false, EarnType.EARN_CHECKIN);

        EarnMore like = new EarnMore(brand.getName(), R.drawable.shape_circle_blue, R.drawable.brand_like_ic_2,
                earnLike, getString(R.string.brand_tab_title_like), true, EarnType.EARN_LIKE);

        EarnMore share = new EarnMore("", R.drawable.shape_circle_green, R.drawable.brand_share_ic_2,
                earnShare, getString(R.string.share), true, EarnType.EARN_SHARE);

        datas.add(checkIn);
        datas.add(like);
        datas.add(share);

        return datas;
    }

    /**
     * Reads the EarnMore from the tapped view's tag and opens the dialog for its type, passing
     * this dialog's brand and membership.
     */
    public void earnClicked(View v) {
        AQUtility.debug("earnmore clicked", "earn");
        EarnMore earnMore = (EarnMore) v.getTag();

        DialogFragment dialog = null;
        switch (earnMore.getType()) {
            case EARN_CHECKIN:
                dialog = CheckinDialog.newInstance(brand, membership);
                break;
            case EARN_LIKE:
                dialog = LikeDialog.newInstance(brand, membership);
                break;
            case EARN_SHARE:
                dialog = ShareDialog.newInstance(brand, membership);
                break;
            default:
                break;
        }

        // Any fragment already tagged "dialog" is removed in the same transaction, so only the new
        // one is shown under that tag. Adding the transaction to the back stack lets Back undo it,
        // and show commits it.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        dialog.show(ft, "dialog");
    }

    @Override
    protected int getContainerView() {
        // Layout in which init looks up tb_brand, tv_brand_title, tv_brand_home, iv_brand_home,
        // rl_brand_home, iv_close and rv_brand.
        return R.layout.fragment_brand_modal_list;
    }
}
