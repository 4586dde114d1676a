/*
 * Shows a frameless check-in prompt for a brand, with its name in the description, the check-in
 * points with their unit label, and the brand logo. The brand and membership arrive through
 * newInstance's arguments and are read in onCreate. onViewCreated finds the point views, wires the
 * close and check-in buttons, then calls initData, which depends on those views already being
 * found. The check-in button opens the station list and sends a tracking event labelled with the
 * brand name.
 */
package com.elvovia.sodacard.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.elvovia.base.data.Image;
import com.elvovia.data.Brand;
import com.elvovia.data.Membership;
import com.elvovia.sodacard.BaseDialogFragment;
import com.elvovia.sodacard.activity.StationListActivity;
import com.elvovia.util.StringUtil;
import com.elvovia.util.TrackerUtil;
import com.soda.mobile.android.R;

/**
 * Checkin dialog fragment.
 */
public class CheckinDialog extends BaseDialogFragment {

	private Brand brand;
	private Membership membership;

	private TextView txtPoint;
	private TextView txtPointLabel;

	public static CheckinDialog newInstance(Brand brand, Membership membership) {
		CheckinDialog dialog = new CheckinDialog();
		Bundle args = new Bundle();
		args.putSerializable("brand", brand);
		args.putSerializable("membership", membership);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		brand = (Brand) getArguments().getSerializable("brand");
		membership = (Membership) getArguments().getSerializable("membership");

		setStyle(DialogFragment.STYLE_NO_FRAME,
				android.R.style.Theme_Translucent_NoTitleBar);
	}

	@Override
	public void onViewCreated(View view,
			@Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		((TextView) view.findViewById(R.id.tv_brand_checkin_desc)).setText(String.format(getString(R.string.earn_more_desc1_v2), brand.getName()));

		txtPoint = (TextView) view.findViewById(R.id.tv_brand_checkin_point_num);
		txtPointLabel = (TextView) view.findViewById(R.id.tv_brand_chekin_point_text);

		// closed dialog
		view.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});

		// go to station list for checkin
		view.findViewById(R.id.b_brand_checkin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), StationListActivity.class);
				startActivity(intent);

				TrackerUtil.trackEvent(getString(R.string.event_category_button), getString(R.string.event_action_earn), brand.getName());
			}
		});

		initData();
	}

	/**
	 * Prefixes the check-in point count with a plus, so 5 gives "+5". The label comes from
	 * StringUtil.changeTextToPlural, given the count and the point_unit string. The brand's "logo"
	 * image is loaded into the logo view through the aq glide helper.
	 */
	private void initData() {
		final String points = "+" + brand.getCheckinPoints();
		final String pointLabel = StringUtil.changeTextToPlural(brand.getCheckinPoints(), getString(R.string.point_unit));

		txtPoint.setText(points);
		txtPointLabel.setText(pointLabel);

		Image logo = brand.getImage("logo");
		aq.id(R.id.iv_brand_checkin_logo).glide(logo);
	}

	@Override
	protected int getContainerView() {
		return R.layout.fragment_brand_checkin;
	}
}
