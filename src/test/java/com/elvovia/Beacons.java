package com.elvovia;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/** iBeacon advertisements fed to the LE scan callbacks that the app registered with the Bluetooth adapter. */
public final class Beacons {

    /** The proximity UUID the beacons carry. */
    public static final String UUID = "F7826DA6-4FA2-4E98-8024-BC5B71E0893E";

    private Beacons() {
    }

    /** A scan record: flags, then Apple manufacturer data (iBeacon type, UUID, major, minor, tx power). */
    public static void advertise(String mac, int major, int minor, int rssi) {
        ByteBuffer b = ByteBuffer.allocate(30);
        b.put(new byte[] {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
        java.util.UUID uuid = java.util.UUID.fromString(UUID);
        b.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        b.putShort((short) major).putShort((short) minor).put((byte) -59);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
            cb.onLeScan(adapter.getRemoteDevice(mac), rssi, b.array());
    }
}
