package com.elvovia.proximity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.androidquery.util.AQUtility;

import java.util.HashSet;
import java.util.Set;

/**
 * Guards LE scanning against the Bluetooth stack failing once it has seen too many distinct
 * devices: it counts the distinct addresses scanned since start(), and past the limit it stops
 * the scan, runs a short discovery, which clears the stack's device table, and scans again.
 */
public class BluetoothCrashResolver {

	private static final int DISTINCT_DEVICE_LIMIT = 1590;

	private final BluetoothAdapter adapter;
	private final Set<String> distinctDevices = new HashSet<String>();
	private boolean running;

	public BluetoothCrashResolver(Context context) {
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	public synchronized void start() {
		running = true;
		distinctDevices.clear();
	}

	public synchronized void stop() {
		running = false;
	}

	@SuppressWarnings("deprecation")
	public synchronized void notifyScannedDevice(BluetoothDevice device, BluetoothAdapter.LeScanCallback scanCallback) {
		if (!running) return;
		distinctDevices.add(device.getAddress());
		if (distinctDevices.size() > DISTINCT_DEVICE_LIMIT && adapter != null) {
			AQUtility.debug("bluetooth device table full, clearing", distinctDevices.size());
			distinctDevices.clear();
			adapter.stopLeScan(scanCallback);
			if (adapter.startDiscovery()) adapter.cancelDiscovery();
			adapter.startLeScan(scanCallback);
		}
	}
}
