package com.elvovia.manager;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.dialog.ConnectionDialog;
import com.elvovia.util.WifiUtility;

/**
 * Connectivity prompt for check-in: shows the ConnectionDialog checklist once on the set fragment
 * when check-in is not ready (it needs internet, and Wi-Fi or Bluetooth). Not android.net's
 * ConnectivityManager.
 */
public class ConnectivityManager {

	private static ConnectivityManager singleton;
	private Context context;
	private Fragment fragment;
	private boolean prompted;

	public static ConnectivityManager getDefault(Context context) {
		if (singleton == null)
			singleton = new ConnectivityManager(context);
		return singleton;
	}

	private ConnectivityManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Records that the user has seen the prompt, so showPrompt does not show it again.
	 */
	public void promptIn() {
		prompted = true;
	}

	public void showPrompt() {
		if (prompted || fragment == null || !fragment.isResumed() || isReadyForCheckin())
			return;
		ConnectionDialog dialog = new ConnectionDialog(fragment.getActivity());
		if (fragment instanceof BaseFragment)
			dialog.setFragment((BaseFragment) fragment);
		dialog.show();
	}

	private boolean isReadyForCheckin() {
		boolean bTooth = false;
		try {
			bTooth = BluetoothAdapter.getDefaultAdapter().isEnabled();
		} catch (Exception e) {
		}
		return WifiUtility.isInternetConnected(context) && (WifiUtility.isWifiConnected(context) || bTooth);
	}
}
