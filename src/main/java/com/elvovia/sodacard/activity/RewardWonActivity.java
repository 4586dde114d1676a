/*
 * Shows the reward of the first offer in a list handed over by start. start stores the offers in a
 * static field and launches the screen. init then sets up the toolbar and, if the list holds
 * anything, requests that offer's details from the server. offerCb builds an Offer from the
 * response's "data" object and fills in the name, cover image and button, or shows the error and
 * closes. Tapping the button opens RewardDetailActivity with the offer, its reward and its brand.
 */
package com.elvovia.sodacard.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.elvovia.base.data.Image;
import com.elvovia.data.Offer;
import com.elvovia.sodacard.BaseActivity;
import com.elvovia.sodacard.api.URLRecords;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.List;

import org.json.JSONObject;

public class RewardWonActivity extends BaseActivity {
	public static String KEY_SENDER = "key.sender";
	public static String KEY_OFFER = "key.offer";
	
	/**
	 * Written by start before the activity launches and read in init; being static, it holds
	 * whatever list the latest start call passed.
	 */
	private static List<Offer> offerWon;	
	
	@Override
	protected int getLayout() {
		return R.layout.activity_reward_won;
	}
	@Override
	protected void init(Bundle savedInstanceState) {
		initToolbar();
		// With a null or empty list no request is sent, so the views keep their layout defaults.
		if (offerWon != null && offerWon.size()>0) {
			ajaxOffer(offerWon.get(0).getId());
		}
	}

	private void initData(Offer offer) {
		aq.id(R.id.tv_name).text(offer.getReward().getName());
		Image image = offer.getReward().getImage("default");
		aq.id(R.id.iv_cover).glide(image);
		// The button carries the offer as its tag so rewardClicked can read it back from the
		// clicked view.
		aq.id(R.id.b_reward).tag(offer);
		aq.id(R.id.b_reward).clicked(this, "rewardClicked");
	}

	private void initToolbar() {
		Toolbar toolbar = (Toolbar) aq.id(R.id.toolbar).getView();
		toolbar.setTitle("Here is your Gift :)");
		
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId()==android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	public static void start(Context context, String sender, List<Offer> offers) {
		Intent intent = new Intent(context, RewardWonActivity.class);
		intent.putExtra(KEY_SENDER, sender);
		// Only the sender string travels in the Intent; the offers reach init through this static
		// field.
		RewardWonActivity.offerWon = offers;
		context.startActivity(intent);
	}
	
	private void ajaxOffer(String offerID) {
		String url = URLRecords.addUrlLocale(SECURE + URLRecords.OFFER_DETAIL_URL(offerID));
		AQUtility.debug("offer url", url);
		// AQuery calls offerCb by name through reflection when the response arrives, so it must
		// stay public with this signature.
		aq.auth(ah).ajax(url, JSONObject.class, -1, this, "offerCb");
	}
	
	public void offerCb(String url, JSONObject json, AjaxStatus status) {
		AQUtility.debug("offer cb", json);
		// A null json means the request failed; status then holds the error text to show.
		if(json != null) {
			
			JSONObject data = json.optJSONObject("data");
			Offer offer = new Offer(data);
			initData(offer);
		} else {
			showToast(status.getError());
			finish();
		}
	}
	
	public void rewardClicked(View v) {
		Offer offer = (Offer) v.getTag();
		// The tag is only set once offerCb has filled the view, so a tap before that does nothing.
		if (offer == null) {
			return;
		}
		Intent intent = new Intent(this, RewardDetailActivity.class);
		intent.putExtra("offer", offer);
		intent.putExtra("reward", offer.getReward());
		intent.putExtra("brand", offer.getBrand());
		startActivity(intent);
	}
}
