/*
 * Shows a status dialog for Wi-Fi, Bluetooth, location and network connectivity, with rows that
 * turn on Wi-Fi or Bluetooth or open the location settings. The four boolean fields hold the
 * last-read state: initConnections fills them, and initViewData paints each row from them. show
 * re-reads the state and starts a repeating one-second timer, whose refreshUI repaints when the
 * Wi-Fi, Bluetooth or location state changes. dismiss cancels that timer, and both show and
 * dismiss also call ConnectivityManager.promptIn.
 */
package com.elvovia.sodacard.dialog;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvovia.location.LocationManager;
import com.elvovia.manager.ConnectivityManager;
import com.elvovia.manager.SodaProximityManager;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.util.WifiUtility;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

public class ConnectionDialog extends Dialog implements View.OnClickListener {
	private boolean wifi = false;
	private boolean bTooth = false;
	private boolean inernet = false;
	private boolean location = false;
	private RelativeLayout rWifi;
	private RelativeLayout rBTooth;
	private RelativeLayout rLocation;
	private RelativeLayout rNetwork;
	private ImageView imgWifi;
	private ImageView imgBtooth;
	private ImageView imgNetwork;
	private ImageView imgLocation;
	private TextView txtClose;
	private Context context;
	private TextView txtWifi;
	private TextView txtBTooth;
	private TextView txtLocation;
	private TextView txtNetwork;
	private TextView txtChecking;
	private TextView txtTurnWifi;
	private TextView txtTurnBTooth;
	private TextView txtTurnLocation;

	private BaseFragment fragment;
	private SodaProximityManager spm;
	private CountDownTimer timer;

	/**
	 * The layout is set before initView so that findViewById finds its views. initConnections runs
	 * first so that initViewData, called from initView, paints the current state.
	 */
	public ConnectionDialog(Context context) {
		super(context, R.style.PopupPoint2);
		this.context = context;
		this.spm = SodaProximityManager.getDefault(context);
		setContentView(R.layout.dialog_connection);

		initConnections();
		initView();
	}

	private void initConnections() {
		wifi = WifiUtility.isWifiConnected(context);

		inernet = WifiUtility.isInternetConnected(context);

		// getDefaultAdapter returns null on devices without Bluetooth. The resulting exception is
		// swallowed and bTooth keeps its previous value, which is false on the first run.
		try {
			bTooth = BluetoothAdapter.getDefaultAdapter().isEnabled();
		} catch (Exception e) {
		}
		
		location = LocationManager.getInstance().isLocationAvailable();

	}

	private void initView() {
		txtClose = (TextView) findViewById(R.id.tv_connection_close);
		txtNetwork = (TextView) findViewById(R.id.tv_connect_network);
		txtWifi = (TextView) findViewById(R.id.tv_connect_wifi);
		txtBTooth = (TextView) findViewById(R.id.tv_connect_bluetooth);
		txtChecking = (TextView) findViewById(R.id.tv_connect_checking);
		txtLocation = (TextView) findViewById(R.id.tv_connect_location);
		txtTurnWifi = (TextView) findViewById(R.id.tv_connect_wifi_turn);
		txtTurnBTooth = (TextView) findViewById(R.id.tv_connect_bluetooth_turn);
		txtTurnLocation = (TextView) findViewById(R.id.tv_connect_location_turn);

		rNetwork = (RelativeLayout) findViewById(R.id.rl_connect_network);
		rBTooth = (RelativeLayout) findViewById(R.id.rl_connect_bluetooth);
		rWifi = (RelativeLayout) findViewById(R.id.rl_connect_wifi);
		rLocation = (RelativeLayout) findViewById(R.id.rl_connect_location);

		imgBtooth = (ImageView) findViewById(R.id.iv_connect_bluetooth);
		imgWifi = (ImageView) findViewById(R.id.iv_connect_no_wifi);
		imgNetwork = (ImageView) findViewById(R.id.iv_connect_network);
		imgLocation = (ImageView) findViewById(R.id.iv_connect_location);

		rBTooth.setOnClickListener(this);
		rWifi.setOnClickListener(this);
		rLocation.setOnClickListener(this);
		txtClose.setOnClickListener(this);

		initViewData();
	}

	/**
	 * Wi-Fi, location and Bluetooth each show either OK in the merchant colour with the "1" icon
	 * and no turn-on hint, or Off in red with the "2" icon and the hint. The network row counts as
	 * connected when either internet or Wi-Fi is true. The ready banner needs internet plus Wi-Fi
	 * or Bluetooth, so internet with Bluetooth on and Wi-Fi off counts as ready.
	 */
	private void initViewData() {

		if (wifi) {
			txtWifi.setText(context.getString(R.string.ok_2));
			txtWifi.setTextColor(ContextCompat.getColor(context,R.color.merchant_solid_1));
			imgWifi.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.connect_wifi1));
			txtTurnWifi.setVisibility(View.GONE);
		} else {
			txtWifi.setText(context.getString(R.string.off));
			txtWifi.setTextColor(ContextCompat.getColor(context,R.color.red));
			imgWifi.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.connect_wifi2));
			txtTurnWifi.setVisibility(View.VISIBLE);
		}		
		

		if (location) {
			txtLocation.setText(context.getString(R.string.ok_2));
			txtLocation.setTextColor(ContextCompat.getColor(context,R.color.merchant_solid_1));
			imgLocation.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.connect_loc1));
			txtTurnLocation.setVisibility(View.GONE);
		} else {
			txtLocation.setText(context.getString(R.string.off));
			txtLocation.setTextColor(ContextCompat.getColor(context,R.color.red));
			imgLocation.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.connect_loc2));
			txtTurnLocation.setVisibility(View.VISIBLE);
		}

		if (bTooth) {
			txtBTooth.setText(context.getString(R.string.ok_2));
			txtBTooth.setTextColor(ContextCompat.getColor(context,R.color.merchant_solid_1));
			imgBtooth.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.connect_btooth1));
			txtTurnBTooth.setVisibility(View.GONE);
		} else {
			txtBTooth.setText(context.getString(R.string.off));
			txtBTooth.setTextColor(ContextCompat.getColor(context,R.color.red));
			imgBtooth.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.connect_btooth2));
			txtTurnBTooth.setVisibility(View.VISIBLE);
		}

		if (!inernet && !wifi) {
			txtNetwork.setText(context.getString(R.string.disconnected));
			txtNetwork.setTextColor(ContextCompat.getColor(context,R.color.red));
			imgNetwork.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.connect_network2));
		} else {
			txtNetwork.setText(context.getString(R.string.ok_2));
			txtNetwork.setTextColor(ContextCompat.getColor(context,R.color.merchant_solid_1));
			imgNetwork.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.connect_network1));
		}

		if (inernet && (wifi || bTooth)) {
			txtChecking.setText(context.getString(R.string.ok_ready_for_checkin));
			txtChecking.setTextColor(Color.WHITE);
			txtChecking.setBackgroundColor(ContextCompat.getColor(context,R.color.merchant_solid_1));
		} else {
			txtChecking.setText(context.getString(R.string.check_the_setting));
			txtChecking.setTextColor(Color.BLACK);
			txtChecking.setBackgroundColor(ContextCompat.getColor(context,R.color.yellow));
		}
		AQUtility.debug("bluetooth enabled", bTooth);

	}

	@Override
	public void show() {
		super.show();
		// The state is re-read after super.show, so a dialog shown again after dismiss displays
		// the current settings rather than those read when it was built.
		initConnections();
		initViewData();
		checkScheduleRefresh();
		ConnectivityManager.getDefault(context).promptIn();
	}

	@Override
	public void dismiss() {
		ConnectivityManager.getDefault(context).promptIn();
		super.dismiss();
		initConnections();
		// The timer is cancelled and cleared so that the next show creates and starts a new one in
		// checkScheduleRefresh.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Compares the stored Wi-Fi, Bluetooth and location flags with freshly read values and
	 * repaints only when they differ, so a change in internet state alone does not trigger a
	 * refresh. This also replaces the flags that onClick sets ahead of time, once the real state
	 * is read.
	 */
	protected void refreshUI() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		boolean shouldRefresh = (wifi != WifiUtility.isWifiConnected(context)
				|| bTooth != (adapter != null && adapter.isEnabled()) || location != LocationManager.getInstance().isLocationAvailable());
		if (shouldRefresh) {
			initConnections();
			initViewData();
		}
	}

	private void checkScheduleRefresh() {
		int delay = 1000;
		delay = Math.max(delay, 1000);

		if (timer == null) {
			// With Long.MAX_VALUE as the total, onTick fires about once a second until dismiss
			// cancels the timer. Exceptions from refreshUI are logged rather than thrown.
			timer = new CountDownTimer(Long.MAX_VALUE, delay) {

				@Override
				public void onTick(long millisUntilFinished) {
					try {
						refreshUI();
					} catch (Exception e) {
						AQUtility.debug(e);
					}
				}

				@Override
				public void onFinish() {
					// Clearing the timer lets checkScheduleRefresh create a new one.
					timer = null;
				}
			};

			timer.start();
			AQUtility.debug("ui timer started");
		}
	}

	@Override
	public void onClick(View v) {
		// Flags are set to true right after the request, before the system applies it, so
		// initViewData shows the row as on at once. The Bluetooth flag changes only when an
		// adapter exists. The location row opens the system settings screen rather than changing
		// anything itself.
		switch (v.getId()) {
		case R.id.tv_connection_close:
			dismiss();
			break;
		case R.id.rl_connect_network:
			WifiUtility.enable(context);
			wifi = true;
			break;
		case R.id.rl_connect_wifi:
			WifiUtility.enable(context);
			wifi = true;
			break;

		case R.id.rl_connect_bluetooth:
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (btAdapter != null) {
				btAdapter.enable();
				bTooth = true;
			}
			break;

		case R.id.rl_connect_location:
		
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			context.startActivity(intent);
			location = true;
			break;

		}
		
		initViewData();
	}

	public BaseFragment getFragment() {
		return fragment;
	}

	public void setFragment(BaseFragment fragment) {
		this.fragment = fragment;
	}

}
