/*
 * Feeds iBeacon advertisements to the app's Bluetooth LE scanners through Beacons.advertise, which
 * calls every scan callback registered on the shadow adapter. One test runs BeaconRangeService
 * with the app reported as in the background and expects a notification; the other runs
 * ProximityManagerV1 directly and checks how it merges and averages readings per device. Both need
 * Bluetooth LE reported as present and the adapter enabled.
 */
package com.elvovia.proximity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import com.elvovia.Beacons;
import com.elvovia.TestSupport;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BeaconRangeServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void setUp() {
        // Only static state is reset here; these tests need no backend.
        TestSupport.resetStatics();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
    }

    @Test
    public void aNearbyBeaconWhileTheAppIsInTheBackgroundPostsANotification() {
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        // IMPORTANCE_CACHED marks the app's process as not in the foreground.
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));

        ServiceController<BeaconRangeService> service = Robolectric.buildService(BeaconRangeService.class).create();
        try {
            // Advertising delivers only to callbacks already registered, so an advertisement sent
            // before the scan starts reaches nobody.
            TestSupport.waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
            Beacons.advertise("00:11:22:33:44:66", 7, 3, -60);
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            TestSupport.waitFor(() -> shadowOf(nm).size() > 0);
            Notification n = shadowOf(nm).getAllNotifications().get(0);
            assertEquals("Soda Card", shadowOf(n).getContentTitle().toString());
            assertEquals("Click to see what's available.", shadowOf(n).getContentText().toString());
        } finally {
            // Destroying the service in finally stops its scanning even if an assertion fails.
            service.destroy();
        }
    }

    @Test
    public void theFirstScannerAveragesTheSignalOfEachDevice() {
        ProximityManagerV1 pm = new ProximityManagerV1(app);
        pm.startBluetoothLEScan();
        Beacons.advertise("00:11:22:33:44:77", 1001, 1, -60);
        Beacons.advertise("00:11:22:33:44:77", 1001, 1, -70);
        // Three advertisements come from two addresses; the first two share one.
        Beacons.advertise("00:11:22:33:44:88", 1001, 2, -90);
        pm.stop();

        List<BluetoothObject> devices = pm.getDevicesByProximity();
        // The two readings from the same address merge into one device.
        assertEquals(2, devices.size());
        // (-60 + -70) / 2 = -65, which is stronger than -90, so that device comes first.
        assertEquals(-65f, devices.get(0).getAverageRssi(), 0.01);
        // The key joins major and minor: 1001 and 1 give "1001.1".
        assertEquals("1001.1", devices.get(0).getUniqueKey());
    }
}
