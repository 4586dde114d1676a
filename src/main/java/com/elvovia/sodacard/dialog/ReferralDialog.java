/*
 * Shows a referral prompt for a brand in a full-screen translucent dialog. Tapping share asks the
 * hosting BrandDetailActivityV2 to start its referral request and then closes the dialog; the
 * close icon only dismisses it.
 */
package com.elvovia.sodacard.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.elvovia.data.Brand;
import com.elvovia.sodacard.BaseDialogFragment;
import com.elvovia.sodacard.activity.BrandDetailActivityV2;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

public class ReferralDialog extends BaseDialogFragment {
	
	private Brand brand;
	
	private static String KEY_BRAND = "key.brand";
	
	@Override
	protected int getContainerView() {
		return R.layout.dialog_referral;
	}
	
	public static ReferralDialog newInstance(Brand brand) {
		ReferralDialog icf = new ReferralDialog();
		Bundle b = new Bundle();
		
		b.putSerializable(KEY_BRAND, brand);
		icf.setArguments(b);
		return icf;
	}
	
	@Override
	protected void init() {
		aq.id(R.id.ll_share).clicked(this, "shareClicked");
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		// Read back from the arguments written by newInstance.
		brand = (Brand) b.getSerializable(KEY_BRAND);
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);
	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ImageView ivClose = (ImageView) view.findViewById(R.id.iv_close);
		ivClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getDialog().dismiss();
			}
		});
	}
	
	
	@SuppressWarnings("unused")
	public void shareClicked(View v) {
		AQUtility.debug("shared clicked");
		BrandDetailActivityV2 act1 = (BrandDetailActivityV2) act;
		if (act1 != null) {
			act1.ajaxReferral();
		}
		getDialog().dismiss();
	}
}
