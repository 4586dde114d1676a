/*
 * Lists check-in stations found nearby by SodaProximityManager and lets the user check in at one.
 * Scanning runs while the fragment is resumed, for SCAN_TIME per start, and refreshUI, run at the
 * one-second interval from getUIRefreshInterval, copies the manager's latest nearby list into the
 * adapter and switches the status banner to RECONNECT once scanning has stopped. A row's button
 * calls checkinClicked: non-members are sent to the join screen, while members go through
 * ajaxCheckin and checkinCb, which update the membership, show a points popup and then open the
 * brand page. currentStation carries the chosen station from the request to its callback.
 */
package com.elvovia.sodacard.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elvovia.base.AGQuery;
import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;
import com.elvovia.data.Brand;
import com.elvovia.data.Location;
import com.elvovia.data.Membership;
import com.elvovia.data.Profile;
import com.elvovia.data.Station;
import com.elvovia.manager.ProfileManager;
import com.elvovia.manager.SodaProximityManager;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.MainApplication;
import com.elvovia.sodacard.activity.BrandDetailActivityV2;
import com.elvovia.sodacard.activity.HelpActivity;
import com.elvovia.sodacard.activity.NewWelcomeJoinActivity;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.sodacard.interfaces.EnumObjects;
import com.elvovia.sodacard.interfaces.ToolbarChangeListener;
import com.elvovia.ui.DataRecyclerViewAdapter;
import com.elvovia.ui.SignalImage;
import com.elvovia.util.AlertUtil;
import com.elvovia.util.SpacesItemDecoration;
import com.elvovia.util.TrackerUtil;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class StationListFragment extends BaseFragment implements AppBarLayout.OnOffsetChangedListener {
	private AppBarLayout appBarLayout;
	private SwipeRefreshLayout swipeRefreshLayout;
	private SignalImage imgSignal;
	private TextView txtSignal;

	/**
	 * When true and nothing is nearby, every station the manager knows about is listed instead.
	 */
	private boolean DEBUG_SHOW_ALL_DEVICES = false;
	/**
	 * 10 * 1000 = 10000 ms, the scan length passed to startScan on resume and on a reconnect tap.
	 */
	private final int SCAN_TIME = 10 * 1000;

	private SodaProximityManager spm;
	private ProgressDialog pDialog;

	private Station currentStation;
	private StationRecyclerViewAdapter stations;

	private ToolbarChangeListener toolbarCalllBack;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement ToolbarChangeListener; the rethrown exception names the host at
		// attach time instead of failing later in init.
		try {
			toolbarCalllBack = (ToolbarChangeListener) activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ToolbarChangeListener");
		}
	}
	@Override
	protected void init() {
		toolbarCalllBack.changeTitle(getResources().getString(R.string.title_checkin_point));
		RecyclerView dataView = (RecyclerView)aq.id(R.id.rv_checkin).getView();
		appBarLayout = (AppBarLayout)aq.id(R.id.abl_checkin).getView();
		swipeRefreshLayout = (SwipeRefreshLayout)aq.id(R.id.srl_checkin).getView();
		imgSignal = (SignalImage) aq.id(R.id.iv_checkin_loader).getView();
		txtSignal = (TextView) aq.id(R.id.tv_checkin_loading_status).getView();

		LinearLayoutManager manager = new LinearLayoutManager(dataView.getContext());
		dataView.setLayoutManager(manager);
		stations = new StationRecyclerViewAdapter();
		dataView.setAdapter(stations);
		dataView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.explore_item_offset)));

		// Handlers are bound by method name, so pulled and cantCheckinClicked must keep these
		// names.
		aq.id(R.id.srl_checkin).pulled(this, "pulled");
		aq.id(R.id.ll_checkin_btn).clicked(this, "cantCheckinClicked");

		spm = SodaProximityManager.getDefault(MainApplication.getContext());
		pDialog = act.getProgressDialog();

		// The banner starts as connecting; in the code here only showNearybyStations and the
		// reconnect tap change it afterwards.
		connectionStatus(EnumObjects.CONNECTION_STATUS.CONNECTING);
	}
	@Override
	protected void refreshUI() {
		// Exceptions from a refresh tick are logged and dropped rather than thrown out of
		// refreshUI.
		try{
			showNearybyStations();
		}catch (Exception e){
			AQUtility.debug(e);
		}
	}

	private void showNearybyStations(){
		List<Station> nearbyStations = spm.getNearbyStations();
		AQUtility.debug("nearby:"+nearbyStations);
		// With an empty result and the debug flag off, the adapter is not cleared, so the last
		// shown list stays on screen while the banner turns to RECONNECT once the scan is over.
		if(nearbyStations.size() > 0) {
			stations.setData(nearbyStations);
			if(!spm.isScanning()){
				connectionStatus(EnumObjects.CONNECTION_STATUS.RECONNECT);
			}
		}else if(nearbyStations.size() == 0 && DEBUG_SHOW_ALL_DEVICES){
			stations.setData(spm.getAllStations());
		}else {
			//RECONNECT status
			if(!spm.isScanning()){
				connectionStatus(EnumObjects.CONNECTION_STATUS.RECONNECT);
			}
		}
	}

	private void loading(boolean refreshing) {
		aq.id(R.id.srl_checkin).refreshing(refreshing);
	}

	/**
	 * The spinner is hidden right away; refreshed stations appear on the next refreshUI tick, not
	 * here.
	 */
	public void pulled() {
		AQUtility.debug("pulled");
		spm.refreshStations();
		loading(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Added here and removed in onPause, and the scan follows the same lifecycle, so no
		// scanning or offset callbacks run while paused.
		appBarLayout.addOnOffsetChangedListener(this);
		if(spm != null) {
			spm.startScan(SCAN_TIME);
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		appBarLayout.removeOnOffsetChangedListener(this);
		if(spm != null) {
			spm.stopScan();
		}
	}

	public void cantCheckinClicked(View view){
		Intent intent = new Intent(act, HelpActivity.class);
		startActivity(intent);
	}
	public void checkinClicked(View v) {
		AQUtility.debug("checkinClicked");
		// The station comes from the tag that drawView sets on the row, so it always matches the
		// row currently bound to this button.
		Station station = (Station) aq2.recycle(v).parent(R.id.cv_checkin_item_root).getTag();
		AQUtility.debug(station);
		//Tracker
		String storeName = "";
		String location = "";
		// Tracking labels are best effort: if brand, store or location lookup throws, the empty
		// defaults are sent.
		try{
			storeName = station.getBrand().getClosestStore(0.0,0.0).getName();
			location = station.getLocation().getLine();
		}catch (Exception e){
			AQUtility.debug(e);
		}
		String event_action;
		// Devices on API 18 (JELLY_BEAN_MR2) or later report the check-in as beacon-based, older
		// ones as wifi-based.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
			event_action = getString(R.string.event_action_checkin_from_beacon);
		}else{
			event_action = getString(R.string.event_action_checkin_from_wifi);
		}
		TrackerUtil.trackEvent(getString(R.string.event_category_engage), event_action,storeName+" "+location);
		Profile profile = ProfileManager.getDefault().getProfile();
		// Membership is looked up by the station's brand id; null means the user has not joined
		// that brand yet.
		Membership membership = profile.getMembership(Long.valueOf(station.getBrandId()));
		boolean isMember = membership != null;
		if(!isMember){
			Intent intent = new Intent(act, NewWelcomeJoinActivity.class);
			intent.putExtra("station",station);
			startActivity(intent);
		}else{
			ajaxCheckin(station);
		}
	}
	private void ajaxCheckin(Station station){
		if(station == null){
			return;
		}
		String url = URLRecords.addUrlLocale(SECURE + "/api/v1/reward/activity.json");
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("deviceId", station.getDeviceId());
		params.put("type",  "checkin");
		params.put("deviceType", station.getType());
		AQUtility.debug("checkin params", params);
		// Kept so checkinCb knows which station the response belongs to.
		currentStation = station;
		pDialog.show();
		aq.auth(ah).ajax(url, params, JSONObject.class, this, "checkinCb");
	}


	/**
	 * A null json means the request failed and the status error is shown; otherwise points come
	 * from the "membership" object, are recorded on the station as a manual check-in and pushed
	 * into ProfileManager, while the popup shows the points from the "data" activity.
	 */
	public void checkinCb(String url, JSONObject json, AjaxStatus status) {
		pDialog.dismiss();
		AQUtility.debug("checkingCb", json);
		if (json != null) {
			if (currentStation != null) {
				com.elvovia.data.Activity activity = new com.elvovia.data.Activity(json.optJSONObject("data"));
				Membership membership = Data.transform(Membership.class, json.optJSONObject("membership"));
				AQUtility.debug(membership);
				currentStation.checkIn(membership.getPoints(), getString(R.string.checkin_type_manual));
				ProfileManager pm = ProfileManager.getDefault();
				pm.update(membership);
				pm.refresh();

				final Brand finalBrand = currentStation.getBrand();
				final Membership finalMembership = membership;

				showCheckinPopup(finalBrand, finalMembership, activity);
			}
		} else {
			act.showToast(status.getError());
		}
	}
	/**
	 * The popup shows for AlertUtil.DIALOG_TIMEOUT ms before the brand page opens.
	 */
	private void showCheckinPopup(final Brand finalBrand, final Membership finalMembership, com.elvovia.data.Activity activity){
		final Dialog dialog = AlertUtil.showPopupPoint(getActivity(), activity.getPoints());
		dialog.show();
		// The points popup stays for DIALOG_TIMEOUT ms, then the brand page opens (if the fragment
		// is still on screen) and the popup closes.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				AQUtility.debug("found brand");
				if (isAdded()) proceedToBrandDetailView(finalBrand, finalMembership);
				dialog.dismiss();
			}
		}, AlertUtil.DIALOG_TIMEOUT);
	}

	/**
	 * Opens the brand page for the checked-in brand with its updated membership and showReferral
	 * set to true.
	 */
	private void proceedToBrandDetailView(Brand brand, Membership membership){
		Intent intent = new Intent(act, BrandDetailActivityV2.class);
		intent.putExtra("brand",brand);
		intent.putExtra("membership",membership);
		intent.putExtra("showReferral",true);
		startActivity(intent);
	}


	/**
	 * Switches the signal image and status text between connecting, connected and reconnect
	 * states.
	 */
	private void connectionStatus(EnumObjects.CONNECTION_STATUS status){

		switch (status) {
			case CONNECTING:
				//animation show and keep loading state
				imgSignal.setBackgroundResource(R.drawable.animationlist_checkin_loading);
				txtSignal.setText(getResources().getString(R.string.checkin_connecting));
				// Background, clickability and listener are reset because a previous RECONNECT
				// state turned the text into a button.
				txtSignal.setBackgroundResource(0);
				txtSignal.setTextColor(Color.WHITE);
				txtSignal.setClickable(false);
				txtSignal.setOnClickListener(null);
				//start animation
				imgSignal.startAnimation();
				break;
			case CONNECT_SUCCESS:
				imgSignal.setBackgroundResource(R.drawable.soda_signal1);
				txtSignal.setText(getResources().getString(R.string.checkin_connect_success));
				txtSignal.setBackgroundResource(0);
				txtSignal.setTextColor(Color.WHITE);
				txtSignal.setClickable(false);
				txtSignal.setOnClickListener(null);
				//stop animation
				imgSignal.stopAnimation();
				break;
			case RECONNECT:
				//set signal2 and show reconnect
				//btn reconnect
				imgSignal.setBackgroundResource(R.drawable.soda_signal2);
				txtSignal.setText(getResources().getString(R.string.checkin_reconnect));
				txtSignal.setBackgroundResource(R.drawable.selector_btn_white);
				txtSignal.setTextColor(getResources().getColor(R.color.app_color1));
				txtSignal.setClickable(true);

				//set click to reconnect
				txtSignal.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (spm != null) {
							spm.startScan(SCAN_TIME);
						}
						//reconnect
						connectionStatus(EnumObjects.CONNECTION_STATUS.CONNECTING);
					}
				});

				//stop animation
				imgSignal.stopAnimation();
				break;
		}
	}
	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
		// Pull-to-refresh is enabled only when the app bar is fully expanded (offset 0), so
		// scrolling while it is collapsed does not start a refresh.
		swipeRefreshLayout.setEnabled(verticalOffset == 0);
	}

	@Override
	protected int getContainerView() {
		return R.layout.fragment_station_list;
	}
	@Override
	protected int getUIRefreshInterval() {
		// 1 * 1000 = 1000 ms between refreshUI calls.
		return 1 * 1000;
	}


	private class StationRecyclerViewAdapter extends DataRecyclerViewAdapter<Station> {
		@Override
		protected int getItemLayout() {
			return R.layout.list_item_station;
		}
		@Override
		protected void initView(View view) {
			// The click handler is attached once per created row view; which station it acts on is
			// decided at click time from the tag.
			aq2.recycle(view).id(R.id.tv_checkin_item_btn).clicked(StationListFragment.this, "checkinClicked");
		}
		@Override
		protected void drawView(View view, int position) {
			Station station = get(position);
			Brand brand = station.getBrand();
			Location location = station.getLocation();

			// The row is re-tagged on every bind because recycled views move between positions.
			aq2.recycle(view).tag(station);
			aq2.id(R.id.tv_checkin_item_station_name).text(brand.getName());
			aq2.id(R.id.tv_checkin_item_station_location).text(location.getShortDescription());

			Image image = brand.getImage("logo");
			aq2.id(R.id.iv_checkin_item_logo).glide(image);
		}
	}
}
