/*
 * Callbacks receiving the proximity manager and a beacon object for scan events.
 */
package com.elvovia.proximity;

public interface ProximityListener {
    public void deviceEntered(ProximityManager pm, BluetoothObject bo);
    public void deviceScanned(ProximityManager pm, BluetoothObject bo);
}
