/*
 * Starts Android wifi scans and listens for the system broadcast announcing their results, which
 * are only logged. The instance from getDefault is shared and keeps the WifiManager and Context it
 * was first built with. startWifiScan registers the inner receiver once, then requests a scan;
 * stop unregisters it so a later start registers afresh. getScanResults reads the latest results
 * straight from WifiManager on each call.
 */
package com.elvovia.proximity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.androidquery.util.AQUtility;

import java.util.List;

/**
 * Scans for neighboring wifi networks. This class is a singleton.
 */
public class WifiProximityManager {
	private WifiManager wm;
	private Context context;
	private static WifiProximityManager singleton;
	private WifiReceiver receiver;

	/**
	 * Only the first call's context is used; later calls return the existing instance whatever
	 * context they pass.
	 */
	public static WifiProximityManager getDefault(Context context) {
		if (singleton == null) {
			singleton = new WifiProximityManager(context);
		}
		return singleton;
	}

	public WifiProximityManager(Context context) {
		this.context = context;
		this.wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	public static boolean isSupported(Context context) {
		PackageManager packageManager = context.getPackageManager();
		boolean isWifi = packageManager.hasSystemFeature(
				PackageManager.FEATURE_WIFI);
		if (!isWifi) {
			return false;
		}
		return true;
	}

	public boolean isWifiEnabled() {
		return wm.isWifiEnabled();
	}

	public void startWifiScan() {
		AQUtility.debug("wifi enabled", isWifiEnabled());
		// The null check keeps repeated scans from registering a second receiver.
		if (receiver == null) {
			AQUtility.debug("registering receiver");
			receiver = new WifiReceiver();
			context.registerReceiver(receiver, new IntentFilter(
					WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		}
		AQUtility.debug("start wifi scan");
		wm.startScan();
	}

	/**
	 * Stops listening for wifi scan results.
	 */
	public void stop() {
		try {
			// unregisterReceiver throws when the receiver is not registered, as when stop runs
			// before any start; that exception is ignored here.
			context.unregisterReceiver(receiver);
			receiver = null;
		} catch (Exception e) {
		}
	}

	public List<ScanResult> getScanResults() {
		return wm.getScanResults();
	}

	/**
	 * BroadcastReceiver which logs the wifi scan results when they become
	 * available.
	 */
	private class WifiReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// List of the visible networks
				List<ScanResult> scanResults = wm.getScanResults();
				AQUtility.debug("wifi", scanResults);
			} catch (Exception e) {
				AQUtility.debug(e);
			}
		}

	}

}
