// Stand-in for the Radius Networks iBeacon library's IBeacon: parses an iBeacon advertisement out of a BLE scan record.
package com.radiusnetworks.ibeacon;

public class IBeacon {

    private static final int MANUFACTURER_DATA = 0xFF;
    // Apple's company id (little-endian), then the iBeacon type 0x02 and its length 0x15 (21 bytes)
    private static final byte[] PREFIX = {0x4C, 0x00, 0x02, 0x15};

    private final String proximityUuid;
    private final int major;
    private final int minor;
    private final int txPower;
    private final int rssi;

    private IBeacon(String proximityUuid, int major, int minor, int txPower, int rssi) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.rssi = rssi;
    }

    /**
     * Walks the record's AD structures (length, type, data) for manufacturer data holding the
     * iBeacon prefix: 16-byte uuid, major and minor (big-endian), then the signed tx power.
     */
    public static IBeacon fromScanData(byte[] scanData, int rssi) {
        if (scanData == null) {
            return null;
        }
        int i = 0;
        while (i + 1 < scanData.length) {
            int length = scanData[i] & 0xFF;
            int end = i + 1 + length;
            if (length == 0 || end > scanData.length) {
                return null;
            }
            int data = i + 2;
            if ((scanData[i + 1] & 0xFF) == MANUFACTURER_DATA && end - data >= PREFIX.length + 21 && hasPrefix(scanData, data)) {
                int p = data + PREFIX.length;
                StringBuilder uuid = new StringBuilder();
                for (int k = 0; k < 16; k++) {
                    if (k == 4 || k == 6 || k == 8 || k == 10) {
                        uuid.append('-');
                    }
                    uuid.append(String.format("%02x", scanData[p + k] & 0xFF));
                }
                int major = (scanData[p + 16] & 0xFF) << 8 | (scanData[p + 17] & 0xFF);
                int minor = (scanData[p + 18] & 0xFF) << 8 | (scanData[p + 19] & 0xFF);
                return new IBeacon(uuid.toString(), major, minor, scanData[p + 20], rssi);
            }
            i = end;
        }
        return null;
    }

    private static boolean hasPrefix(byte[] scanData, int offset) {
        for (int k = 0; k < PREFIX.length; k++) {
            if (scanData[offset + k] != PREFIX[k]) {
                return false;
            }
        }
        return true;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    @Override
    public String toString() {
        return "{IBeacon " + proximityUuid + " major: " + major + " minor: " + minor + " txPower: " + txPower + " rssi: " + rssi + "}";
    }
}
