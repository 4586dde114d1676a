/*
 * Shows a frameless, translucent dialog for one brand and membership, with sections for closing, a
 * Facebook like, feedback, check-in and sharing. onCreate reads both objects back from the
 * arguments set by newInstance. onViewCreated then fills each section through populateView, hiding
 * the like section when the brand has no Facebook id and the check-in section when it gives fewer
 * than one point. Each section's click is bound by method name to a public handler here. The
 * handler dismisses, opens the store list for feedback, or swaps in a child dialog under the
 * shared "dialog" tag.
 */
package com.elvovia.sodacard.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvovia.data.Brand;
import com.elvovia.data.Membership;
import com.elvovia.sodacard.BaseDialogFragment;
import com.elvovia.sodacard.activity.StoreListActivity;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public class BrandDetailDialog extends BaseDialogFragment {
	private Brand brand;
	private Membership membership;

	/**
	 * The brand and membership go into the argument bundle as Serializable, so they come back with
	 * the fragment when it is recreated. onCreate reads them under the same keys.
	 */
	public static BrandDetailDialog newInstance(Brand brand,
			Membership membership) {

		BrandDetailDialog dialog = new BrandDetailDialog();
		Bundle args = new Bundle();
		args.putSerializable("brand", brand);
		args.putSerializable("membership", membership);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		brand = (Brand) getArguments().getSerializable("brand");
		membership = (Membership) getArguments().getSerializable("membership");
		setStyle(DialogFragment.STYLE_NO_FRAME,
				android.R.style.Theme_Translucent_NoTitleBar);

	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Dividing the pixel dimension by the density gives a value in dp, which
		// setTextSize(float) then reads as sp. For example, 36px at density 2.0 gives 18.
		float pointLabelSize = getResources().getDimension(
				R.dimen.text_size_large_1)
				/ getResources().getDisplayMetrics().density;

		float pointLabelSize2 = getResources().getDimension(
				R.dimen.text_size_tiny_2)
				/ getResources().getDisplayMetrics().density;

		int facebookIsGone = View.VISIBLE;
		if (brand.getFbId() == null || brand.getFbId().isEmpty()) {
			facebookIsGone = View.GONE;
		}

		int checkinIsGone = View.VISIBLE;
		if (brand.getCheckinPoints() < 1) {
			checkinIsGone = View.GONE;
		}

		if (membership.getSurveyUrl() == null
				|| membership.getSurveyUrl().isEmpty()) {
		}

		if (brand.getFbId() == null || brand.getFbId().isEmpty()) {
			if (membership.getPoints() < 1) {
			}
		}

		populateView(R.id.inc_close, R.drawable.shape_circle_blue_white_stroke,
				R.drawable.close_ic_2, "", 0, "closeClicked", false, "", 0,
				View.VISIBLE);

		populateView(R.id.inc_like, R.drawable.shape_circle_blue,
				R.drawable.brand_like_ic_2,
				getString(R.string.like_facebook_to_earn_points),
				0, "likeClicked", true, "+5",
				LinearLayout.HORIZONTAL, facebookIsGone);

		populateView(R.id.inc_feedback,
				R.drawable.shape_circle_violet_white_stroke,
				R.drawable.feedback_ic, "", pointLabelSize2, "feedBackClicked",
				true, getString(R.string.feedback), LinearLayout.VERTICAL,
				View.VISIBLE);

		// Check-in passes no icon (0), so populateView hides the icon and centres the point text,
		// e.g. "+10" for a brand worth ten check-in points.
		populateView(
				R.id.inc_checkin,
				R.drawable.shape_circle_orange,
				0,
				getString(R.string.check_in_to_earn_points), pointLabelSize,
				"checkinClicked", true, "+" + brand.getCheckinPoints(),
				LinearLayout.HORIZONTAL, checkinIsGone);

		// The share section is passed View.GONE, so it is hidden whatever the brand or membership
		// holds.
		populateView(R.id.inc_share, R.drawable.shape_circle_green,
				R.drawable.brand_share_ic_2,
				getString(R.string.share_to_earn_points), 0, "shareClicked",
				true, "", LinearLayout.HORIZONTAL, View.GONE);
	}

	/**
	 * Fills one included section found by sectionId: its click, background, orientation, icon,
	 * description and point text, with visibility set last. An icon id of 0 hides the icon and
	 * centres the point text. An empty desc or points hides that text view, and a size of 0 keeps
	 * the layout's text size.
	 */
	private void populateView(int sectionId, int bgId, int iconId, String desc,
			float size, String clickEvent, boolean withPoints, String points,
			int orientationHorizontal, int isGone) {

		// AQuery calls the public method named clickEvent on this dialog, passing the clicked
		// View. The names passed in onViewCreated must therefore match the handler names exactly.
		aq.id(sectionId).clicked(this, clickEvent);

		ImageView imageView = (ImageView) aq.id(sectionId).getView()
				.findViewById(R.id.iv_icon);
		LinearLayout linearLayout = (LinearLayout) aq.id(sectionId).getView()
				.findViewById(R.id.ll_content);
		aq.id(linearLayout).background(bgId);
		// orientationHorizontal goes straight to setOrientation, so it must be
		// LinearLayout.HORIZONTAL or VERTICAL. The close section passes 0, which equals
		// HORIZONTAL.
		linearLayout.setOrientation(orientationHorizontal);

		TextView textViewPoint = (TextView) aq.id(sectionId).getView()
				.findViewById(R.id.tv_point);
		if (iconId == 0) {
			aq.id(imageView).gone();
			textViewPoint.setGravity(Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL);
		} else {
			aq.id(imageView).image(iconId);
		}
		TextView textViewDesc = (TextView) aq.id(sectionId).getView()
				.findViewById(R.id.tv_desc);

		if (desc.isEmpty()) {
			textViewDesc.setVisibility(View.GONE);
		} else {
			textViewDesc.setText(desc);
		}

		textViewPoint.setText(points);

		if (TextUtils.isEmpty(points)) {
			textViewPoint.setVisibility(View.GONE);
		}

		if (size != 0) {
			textViewPoint.setTextSize(size);
		}
		aq.id(sectionId).visibility(isGone);

	}

	@Override
	protected int getContainerView() {
		return R.layout.dialog_brand_detail_v2;
	}

	public void closeClicked(View v) {
		dismiss();
	}

	public void feedBackClicked(View v) {
		Intent intent = new Intent(act, StoreListActivity.class);
		intent.putExtra("brand", brand);
		intent.putExtra("membership", membership);
		intent.putExtra("fromFeedBack", true);
		startActivity(intent);
	}

	/**
	 * Removes any fragment tagged "dialog" and shows a stamp dialog in the same transaction, added
	 * to the back stack so Back returns to the previous state. shareClicked, likeClicked and
	 * checkinClicked follow the same steps with their own dialogs.
	 */
	public void stampClicked(View v) {
		DialogFragment fr = StampDialog.newInstance(brand, membership);
		FragmentTransaction ft = act.getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = act.getSupportFragmentManager().findFragmentByTag(
				"dialog");

		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		fr.show(ft, "dialog");
	}

	public void shareClicked(View v) {
		DialogFragment fr = ShareDialog.newInstance(brand, membership);
		FragmentTransaction ft = act.getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = act.getSupportFragmentManager().findFragmentByTag(
				"dialog");

		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		fr.show(ft, "dialog");
	}

	public void likeClicked(View v) {
		DialogFragment fr = LikeDialog.newInstance(brand, membership);
		FragmentTransaction ft = act.getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = act.getSupportFragmentManager().findFragmentByTag(
				"dialog");

		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		fr.show(ft, "dialog");

	}

	public void checkinClicked(View v) {

		DialogFragment fr = CheckinDialog.newInstance(brand, membership);
		FragmentTransaction ft = act.getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = act.getSupportFragmentManager().findFragmentByTag(
				"dialog");

		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		fr.show(ft, "dialog");
	}

	/**
	 * Draws a masked overlay around the fl_stamp view, with padding and the earn-points text, and
	 * a touch dismisses it. The view must already exist, so this must be called after
	 * onViewCreated.
	 */
	public void presentShowcaseView() {
		AQUtility.debug("overlay show", "yes");
		new MaterialShowcaseView.Builder(act)
				.setTarget(aq.id(R.id.fl_stamp).getView())
				.setShapePadding(
						getResources().getDimensionPixelSize(
								R.dimen.overlay_padding_10dp))
				.setDismissOnTouch(true)
				.setContentText(getString(R.string.many_ways_to_earn))
				.setMaskColour(
						ContextCompat.getColor(act, R.color.overylay_mask2))
				.withoutShape().show();
	}

}
