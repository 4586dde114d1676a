/*
 * Shows a received gift or brand referral in a full-screen translucent dialog. If the static offer
 * list holds an offer, init fetches the first offer's details and offerCb fills in the label, the
 * cover image and the reward hint. Otherwise, if a Membership was passed in the arguments,
 * initBrand shows its brand. The view-detail button is tagged with the offer or the membership; it
 * opens the reward or brand detail screen and then dismisses the dialog. The close icon dismisses
 * the dialog directly.
 */
package com.elvovia.sodacard.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.elvovia.base.BaseActivity;
import com.elvovia.base.data.Image;
import com.elvovia.data.Brand;
import com.elvovia.data.Membership;
import com.elvovia.data.Offer;
import com.elvovia.sodacard.BaseDialogFragment;
import com.elvovia.sodacard.activity.BrandDetailActivityV2;
import com.elvovia.sodacard.activity.RewardDetailActivity;
import com.elvovia.sodacard.api.URLRecords;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.soda.mobile.android.R;

import java.util.List;

import org.json.JSONObject;

public class ReceivedGiftDialog extends BaseDialogFragment {
	public static String KEY_MEMBERSHIP = "key.membership";
	public static String KEY_SENDER = "key.sender";
	/**
	 * Static rather than in the arguments, so every instance shares it. newInstance(Membership)
	 * resets it, and init() checks it first.
	 */
	private static List<Offer> offerWon;
	/**
	 * Read from the arguments in onCreate.
	 */
	private String sender;
	private Membership membership;
	
	@Override
	protected int getContainerView() {
		return R.layout.dialog_receive_gift;
	}
	
	/**
	 * The sender goes into the arguments, but the offer list is written to the shared static
	 * field, replacing any list set by an earlier call.
	 */
	public static ReceivedGiftDialog newInstance (String sender, List<Offer> offerWon) {
		ReceivedGiftDialog icf = new ReceivedGiftDialog();
		Bundle b = new Bundle();
		
		b.putString(KEY_SENDER, sender);
		ReceivedGiftDialog.offerWon = offerWon;
		icf.setArguments(b);
		return icf;
	}
	
	public static ReceivedGiftDialog newInstance (Membership m) {
		ReceivedGiftDialog icf = new ReceivedGiftDialog();
		Bundle b = new Bundle();
		
		b.putSerializable(KEY_MEMBERSHIP, m);
		ReceivedGiftDialog.offerWon = null;
		
		icf.setArguments(b);
		return icf;
	}

    @Override
    protected void init() {
        // The lookup is wrapped so that a missing argument bundle or a failed cast leaves
        // membership null instead of stopping init.
        try {
            membership = (Membership) getArguments().getSerializable(KEY_MEMBERSHIP);
        } catch (Exception e) {

        }
        // A non-empty offer list takes priority over the membership: only the first offer is
        // fetched and the brand view is skipped. A null or empty list falls through to the
        // membership, and with neither, nothing is filled in.
        if (offerWon != null) {
            if (offerWon.size()>0){
                ajaxOffer(offerWon.get(0).getId());
                return;
            }
        }
        if (membership!=null)
		    initBrand(membership);
    }

    @Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		sender = b.getString(KEY_SENDER);
		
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
	
	private void ajaxOffer(String offerId) {
		String url = URLRecords.OFFER_DETAIL_URL(offerId);
		// add locale
		url = URLRecords.addUrlLocale(BaseActivity.SECURE + url);
        // The authenticated response is delivered to offerCb, which is looked up by its name.
        AQUtility.debug("offer url", url);
		aq.auth(ah).ajax(url, JSONObject.class, -1L, this, "offerCb");
	}
	
	/**
	 * Fills the label, the landscape cover and the brand-name hint only when the membership has a
	 * brand.
	 */
	private void initBrand(Membership m) {
		Brand brand = m.getBrand();
		if (brand != null) {
			String label = getString(R.string.you_just_received_a_referral_from_your_friend);
			aq.id(R.id.tv_label).text(label);
			Image image = brand.getImage("landscape");
			aq.id(R.id.iv_cover).glide(image);
			
			aq.id(R.id.tv_rewards_hint).visible();
			aq.id(R.id.tv_rewards_hint).text(brand.getName());
			aq.id(R.id.tv_view_detail).tag(m);
			aq.id(R.id.tv_view_detail).clicked(this, "brandClicked");
		}
	}
	
	@SuppressWarnings("unused")
	public void brandClicked(View v) {
		Membership m = (Membership) v.getTag();
		Intent i = new Intent(act, BrandDetailActivityV2.class);
		i.putExtra("membership", m);
		i.putExtra("brand", m.getBrand());
		startActivity(i);
		dismiss();
	}
	
	private void initData(final Offer offer) {
		String label = getString(R.string.you_got_a_gift_from_your_friend);
		aq.id(R.id.tv_label).text(label);
		// get image
		Image ri = offer.getReward().getImage("default");
		// Prefers the reward's default image and falls back to the brand's landscape image. With
		// neither, no image is loaded and the hint is not shown.
		Image bi = offer.getBrand().getImage("landscape");
		Image i = ri == null ? bi : ri;
		
		if (i != null) {
			// Disk caching is off for this load. The hint is shown only once the image is ready,
			// so it appears together with the picture.
			Glide.with(act).load(i.getUri()).diskCacheStrategy(DiskCacheStrategy.NONE).into(new GlideDrawableImageViewTarget(aq.id(R.id.iv_cover).getImageView()) {
				@Override
				public void onResourceReady(GlideDrawable drawable, GlideAnimation<? super GlideDrawable> animation) {
					super.onResourceReady(drawable, animation);
					aq.id(R.id.tv_rewards_hint).visible();
					aq.id(R.id.tv_rewards_hint).text(offer.getReward().getHint());
				}
			});
		}
		aq.id(R.id.tv_view_detail).tag(offer);
		aq.id(R.id.tv_view_detail).clicked(this, "rewardClicked");
	}
	
	/**
	 * A null response shows the error as a toast and closes the dialog. Otherwise the response's
	 * data object is parsed into an Offer and displayed.
	 */
	public void offerCb(String url, JSONObject jo, AjaxStatus status) {
		AQUtility.debug("offer cb", jo);
		if (jo != null) {
			JSONObject data = jo.optJSONObject("data");
			Offer o = new Offer(data);
			initData(o);
		} else {
			act.showToast(status.getError());
			dismiss();
		}
	}
	
	@SuppressWarnings("unused")
	public void rewardClicked(View v) {
		AQUtility.debug("reward clicked");
		Offer offer = (Offer) v.getTag();
		if (offer == null) return;
		Intent i = new Intent(act, RewardDetailActivity.class);
		i.putExtra("offer", offer);
		i.putExtra("reward", offer.getReward());
		i.putExtra("brand", offer.getBrand());
        i.putExtra("fromReceive", true);
        startActivity(i);
        dismiss();
    }
}
