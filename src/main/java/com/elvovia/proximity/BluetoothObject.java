/*
 * Represents one detected beacon: the latest Bluetooth device and parsed iBeacon data for it, plus
 * a rolling average of its last four RSSI readings. The constructor parses the scan record but
 * records no RSSI. Each update() re-parses the record, appends the reading, stamps the time and
 * takes a new sequence number from a static counter. compareTo and isSignificantlyCloser rank
 * objects by that average, so they are meaningful only after at least one update.
 */
package com.elvovia.proximity;

import android.bluetooth.BluetoothDevice;

import com.radiusnetworks.ibeacon.IBeacon;

import java.util.ArrayList;
import java.util.List;

public class BluetoothObject implements Comparable<BluetoothObject> {

    private IBeacon beacon;
    private BluetoothDevice device;
    private float averageRssi;
    private int seq;
    private long lastUpdate;
    private List<Integer> rssiHistory;
    /**
     * Shared by all objects and incremented on creation and on every update, so a larger seq means
     * a more recent event.
     */
    private static int SEQUENCE;
    private static final int AVEERAGE_PERIOD = 4;
    private static final int INACTIVE_TIME = 5000;

    public BluetoothObject(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        rssiHistory = new ArrayList<Integer>();
        seq = SEQUENCE++;
        beacon = IBeacon.fromScanData(scanRecord, rssi);
    }

    public void update(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        beacon = IBeacon.fromScanData(scanRecord, rssi);
        addRssi(rssi);
    }

    public String getProxmityUuid() {
        if (beacon == null) {
            return null;
        }
        return beacon.getProximityUuid().toUpperCase();
    }

    public int getMajor() {
        if (beacon == null) {
            return 0;
        }
        return beacon.getMajor();
    }

    public int getMinor() {
        if (beacon == null) {
            return 0;
        }
        return beacon.getMinor();
    }

    /**
     * The key is "major.minor", e.g. "3.12". When no iBeacon was parsed it is "0.0", so all such
     * records share one key.
     */
    public String getUniqueKey() {
        return makeKey(getMajor(), getMinor());
    }

    public static String makeKey(int major, int minor) {
        return major + "." + minor;
    }

    public String getMac() {
        if (device == null) {
            return null;
        }
        return device.getAddress();
    }

    public String getName() {
        if (device == null) {
            return null;
        }
        return device.getName();
    }

    /**
     * lastUpdate stays 0 until the first update, so a freshly built object is inactive.
     */
    public boolean isActive() {
        return System.currentTimeMillis() - lastUpdate < INACTIVE_TIME;
    }

    @Override
    public String toString() {
        return device.getAddress() + ":" + averageRssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    /**
     * Example: history [-70,-72,-68,-74] plus -66 drops -70, leaving [-72,-68,-74,-66] with an
     * average of -70.0. The list is never empty when averaged.
     */
    private void addRssi(int rssi) {
        if (rssiHistory.size() >= AVEERAGE_PERIOD) {
            rssiHistory.remove(0);
        }
        rssiHistory.add(rssi);
        lastUpdate = System.currentTimeMillis();
        averageRssi = calculateAverageRssi();
        seq = SEQUENCE++;
    }

    private float calculateAverageRssi() {
        int sum = 0;
        for (Integer i : rssiHistory) {
            sum += i;
        }
        return (float) sum / rssiHistory.size();
    }

    public float getAverageRssi() {
        return averageRssi;
    }

    public int getSeq() {
        return seq;
    }

    @Override
    public int compareTo(BluetoothObject o) {
        if (this == o) {
            return 0;
        }
        float d1 = getAverageRssi();
        float d2 = o.getAverageRssi();
        if (d1 == d2) {
            //record with late update is higher position
            return seq <= o.seq ? 1 : -1;
        }
        //more distance, means less rssi value. descending
        return d1 > d2 ? -1 : 1;
    }

    private static final int DISTINCT_DISTANCE = 5;

    /**
     * True when this average exceeds the other's by at least 5, e.g. -60 against -66. A null other
     * counts as farther away.
     */
    public boolean isSignificantlyCloser(BluetoothObject o) {
        if (o == null) {
            return true;
        }
        return getAverageRssi() - o.getAverageRssi() >= DISTINCT_DISTANCE;
    }
}
