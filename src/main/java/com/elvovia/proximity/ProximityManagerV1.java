/*
 * Scanning variant that keys beacon objects by MAC address and also keeps them in a TreeSet
 * ordered by BluetoothObject.compareTo. Each scan result takes its object out of the set, updates
 * it and adds it back, so the set stays sorted by current average RSSI. It uses no crash resolver
 * and sets no time limit: a scan runs until stop(), which startBluetoothLEScanWait calls after its
 * wait.
 */
package com.elvovia.proximity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import com.elvovia.base.AGQuery;
import com.androidquery.util.AQUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class ProximityManagerV1 {

	private BluetoothManager bm;
	private BluetoothAdapter ba;
	private BluetoothAdapter.LeScanCallback scanCb;
	private ProximityListener listener;

	private static ProximityManagerV1 singleton;

	private Map<String, BluetoothObject> deviceMap;

	public static final int REQUEST_ENABLE_BT = AGQuery.makeRequestCode();

	
	public static ProximityManagerV1 getDefault(Context ctx) {
		if (singleton == null) {
			singleton = new ProximityManagerV1(ctx);
		}
		return singleton;
	}

	/**
	 * A sorted view of the same objects as deviceMap. compareTo never returns 0 for distinct
	 * objects, so none displace each other.
	 */
	private TreeSet<BluetoothObject> devices;
	
	public ProximityManagerV1(Context ctx) {
		bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bm != null) {
			ba = bm.getAdapter();
		}
		devices = new TreeSet<BluetoothObject>();
		deviceMap = new HashMap();
	}

	public static boolean isSupported(Context ctx) {
		if (!ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			return false;
		}
		return true;
	}

	//return devices sorted by proximity
	public List<BluetoothObject> getDevicesByProximity(){
		// The natural order puts the strongest first. This list
		// therefore runs from the strongest signal to the weakest.
		List<BluetoothObject> result = new ArrayList(devices);
		return result;
	}

	/**
	 * Blocks for up to ms, then stops. An interrupt ends the wait early, and a failed start
	 * returns false without waiting.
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

	public boolean startBluetoothLEScan(){
		stop();
		// Both collections are cleared together, so the set never holds objects missing from the
		// map.
		devices.clear();
		deviceMap.clear();
		
		scanCb = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				// Keyed by MAC address, so two beacons with the same major and minor stay separate
				// here.
				BluetoothObject bo = deviceMap.get(device.getAddress());
				
				if(bo==null){
					AQUtility.debug("making new bo");
					bo = new BluetoothObject(device, rssi, scanRecord);
					deviceMap.put(device.getAddress(), bo);
				} else {
					// Removal has to happen before update changes the average and seq, because the
					// TreeSet finds the object by those values; removing afterwards could miss it
					// and leave a stale copy.
					devices.remove(bo);
				}
				// For a new object this records its first RSSI, since the constructor does not.
				bo.update(device, rssi, scanRecord);
				devices.add(bo);
				
				deviceScanned(bo);
			}
		};
		// Returns whether the adapter accepted the callback.
		return ba.startLeScan(scanCb);
	}
	
	private void deviceScanned(BluetoothObject bo) {
		try {
			
		} catch (Exception ex) {
			AQUtility.debug(ex);
		}
	}
	
	private void deviceEntered(BluetoothObject bo) {
		try {
			
		} catch (Exception ex) {
			AQUtility.debug(ex);
		}
	}

	public void stop() {
		try {
			if (ba != null && scanCb != null) {
				ba.stopLeScan(scanCb);
			}
			AQUtility.debug("scan stopped");
			scanCb = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setListener(ProximityListener listener) {
		this.listener = listener;
	}
	
	public void removeListener(ProximityListener listener) {
		if(this.listener == listener){
			this.listener = null;
		}
	}
	

	public boolean isBTEnabled() {
		return BluetoothAdapter.getDefaultAdapter().isEnabled();
	}

	/**
	 * Returns false when Bluetooth is already on; otherwise it starts the enable request under
	 * REQUEST_ENABLE_BT and returns true.
	 */
	public boolean checkBluetoothEnabled(Activity act) {
		if (isBTEnabled()) {
			return false;
		}
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		act.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		return true;
	}

	public boolean isScreenOn(Context ctx) {
		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}
}
