/*
 * Runs Bluetooth LE scans and keeps one BluetoothObject per beacon major/minor key for the current
 * scan. startBluetoothLEScanStop stops any running scan, clears the map and registers a callback
 * that updates or inserts the object and forwards it to the listener. startBluetoothLEScanWait
 * wraps this in a blocking wait followed by stop(). A BluetoothCrashResolver is started with each
 * scan, told about each result and stopped along with the scan. getDevicesByProximity returns the
 * map's objects sorted by average signal.
 */
package com.elvovia.proximity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.support.v4.app.Fragment;

import com.elvovia.base.AGQuery;
import com.androidquery.util.AQUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProximityManager {

	private BluetoothManager bm;
	private BluetoothAdapter ba;
	private BluetoothAdapter.LeScanCallback scanCb;
	private ProximityListener listener;

	private static ProximityManager singleton;

	private TimedBOMap deviceMap;
	private long startTime;
	private long stopDuration;

	public static final int REQUEST_ENABLE_BT = AGQuery.makeRequestCode();

	/**
	 * Lazily created and then reused; the context from the first call is the one kept.
	 */
	public static ProximityManager getDefault(Context ctx) {
		if (singleton == null) {
			singleton = new ProximityManager(ctx);
		}
		return singleton;
	}

	private BluetoothCrashResolver cr;

	@SuppressLint("NewApi")
	public ProximityManager(Context ctx) {

		cr = new BluetoothCrashResolver(ctx);

		bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bm != null) {
			ba = bm.getAdapter();
		}

		deviceMap = new TimedBOMap();
	}

	public static boolean isSupported(Context ctx) {
		if (!ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			return false;
		}
		return true;
	}

	//return devices sorted by proximity
	public List<BluetoothObject> getDevicesByProximity() {
		// Sorted by BluetoothObject.compareTo, so the strongest average RSSI comes first.
		List<BluetoothObject> result = new ArrayList(deviceMap.values());
		Collections.sort(result);
		return result;
	}

	/**
	 * Blocks the caller for up to ms on this object's monitor. An interrupt ends the wait early
	 * and is swallowed, and stop() follows either way. If the scan did not start, it returns false
	 * at once without waiting.
	 */
	public boolean startBluetoothLEScanWait(long ms) {
		boolean success = startBluetoothLEScan();
		if (success) {
			synchronized (this) {
				try {
					this.wait(ms);
				} catch (InterruptedException e) {
				}
			}
			stop();
		}
		return success;
	}

	public boolean startBluetoothLEScan() {
		return startBluetoothLEScanStop(0);
	}

	@SuppressLint("NewApi")
	public boolean startBluetoothLEScanStop(long ms) {
		// Stopping first keeps only one callback registered, and clearing the map makes each scan
		// start from no results.
		stop();
		deviceMap.clear();

		scanCb = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				try {
					cr.notifyScannedDevice(device, this);
					// A new object is built only to compute the key; an existing one is reused so
					// its RSSI history continues. Beacons with the same major and minor but
					// different UUIDs therefore share one entry.
					BluetoothObject nbo = new BluetoothObject(device, rssi, scanRecord);
					BluetoothObject bo = deviceMap.get(nbo.getUniqueKey());

					if (bo == null) {
						AQUtility.debug("making new bo", deviceMap.size());
						bo = nbo;
					}
					AQUtility.debug("scaned", bo);
					// Also feeds the first reading into a new object, since the constructor
					// records no RSSI.
					bo.update(device, rssi, scanRecord);

					String key = bo.getUniqueKey();
					deviceMap.remove(key);
					deviceMap.put(key, bo);

					deviceScanned(bo);

					// With ms > 0 the limit is checked only when a result arrives, so the scan can
					// run past it if nothing is heard. An ms of 0 never stops the scan
					// automatically.
					if (stopDuration > 0) {
						long msDiff = System.currentTimeMillis() - startTime;
						if (msDiff > stopDuration) {
							AQUtility.debug("scan stopped after ms " + msDiff);
							stop();
						}
					}

				} catch (Exception e) {
					// Logged so that a bad record or a failing listener does not escape into the
					// Bluetooth callback.
					AQUtility.debug(e);
				}

			}
		};
		cr.start();
		boolean success = ba.startLeScan(scanCb);
		if (success) {
			// The start time and limit are recorded only when the adapter accepted the scan.
			startTime = System.currentTimeMillis();
			stopDuration = ms;
		}
		return success;
	}

	private void deviceScanned(BluetoothObject bo) {
		try {
			if (listener != null) {
				listener.deviceScanned(this, bo);
			}
		} catch (Exception ex) {
			AQUtility.debug(ex);
		}
	}

	private void deviceEntered(BluetoothObject bo) {
		try {
			if (listener != null) {
				listener.deviceEntered(this, bo);
			}
		} catch (Exception ex) {
			AQUtility.debug(ex);
		}
	}

	@SuppressLint("NewApi")
	public void stop() {
		try {
			if (ba != null && scanCb != null) {
				ba.stopLeScan(scanCb);
				cr.stop();
			}
			AQUtility.debug("scan stopped");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Cleared in finally, so a repeated stop() skips stopLeScan and cr.stop().
			scanCb = null;
		}
	}

	public void setListener(ProximityListener listener) {
		this.listener = listener;
	}

	public void removeListener(ProximityListener listener) {
		if (this.listener == listener) {
			this.listener = null;
		}
	}

	public boolean isBTEnabled() {
		// Checks the system default adapter, not the one taken from BluetoothManager.
		boolean enabled = BluetoothAdapter.getDefaultAdapter().isEnabled();
		AQUtility.debug("bt enabled", enabled);
		return enabled;
	}

	/**
	 * Returns false if Bluetooth is already on. Otherwise it launches the system enable request
	 * and returns true, with the answer arriving in onActivityResult under REQUEST_ENABLE_BT.
	 */
	public boolean askBluetoothPermission(Activity act) {
		if (isBTEnabled()) {
			return false;
		}
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		act.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		return true;
	}

	public boolean askBluetoothPermission(Fragment f) {
		if (isBTEnabled()) {
			return false;
		}
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		f.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		return true;
	}

	public boolean isScreenOn(Context ctx) {
		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}
}
