/*
 * Drives WifiConnectCallback through the shadow WifiManager: switching Wi-Fi on, finding the venue
 * in the scan results, saving a profile with its password and waiting for the connection. System
 * changes are simulated by broadcasts run on the main looper, and connectCb records the joined
 * configuration and the status. A second test has the venue missing from the scan and lets the
 * timeout expire.
 */
package com.elvovia.base.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.androidquery.callback.AjaxStatus;
import com.elvovia.TestSupport;
import com.elvovia.base.data.Wifi;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiCallbacksTest {

    private Application app;
    private WifiManager wm;
    private AjaxStatus status;
    private WifiConfiguration joined;

    /**
     * Invoked by the name "connectCb"; status stays null until the callback finishes, either way.
     */
    public void connectCb(String url, WifiConfiguration config, AjaxStatus status) {
        this.joined = config;
        this.status = status;
    }

    @Before
    public void setUp() {
        TestSupport.backend();
        app = RuntimeEnvironment.getApplication();
        wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    /** What the system broadcasts when the Wi-Fi state changes. */
    private void broadcast(String action) {
        // Every broadcast carries the enabled Wi-Fi state, and idling the looper runs the
        // receivers before the test goes on.
        app.sendBroadcast(new Intent(action).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aVenueWifiIsEnabledScannedAndJoined() throws Exception {
        // Wi-Fi starts off so the callback has to turn it on.
        wm.setWifiEnabled(false);
        // The scan holds the venue's SSID, so the callback can find it.
        shadowOf(wm).setScanResults(Arrays.asList(ShadowScanResult.newInstance("Harbour Guest", "00:11:22:33:44:55", "[WPA2-PSK]", -50, 2437)));
        Wifi venue = new Wifi(new JSONObject().put("ssid", "Harbour Guest").put("code", "noodles88"));

        new WifiConnectCallback(app, venue, 5000, this, "connectCb").async();
        assertTrue("switched on", wm.isWifiEnabled());
        broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION);

        // the join saved a profile with the venue's password and asked to connect to it
        WifiConfiguration profile = shadowOf(wm).getWifiConfiguration(shadowOf(wm).getLastEnabledNetwork().first);
        // The saved password is wrapped in quotes, as WifiConfiguration expects for a passphrase.
        assertEquals("\"noodles88\"", profile.preSharedKey);
        // A profile saved and enabled is not yet a connection, so no result has arrived.
        assertNull(status);

        // Marking the profile current and reporting the venue's SSID makes the next network
        // broadcast look like a completed join.
        profile.status = WifiConfiguration.Status.CURRENT;
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"Harbour Guest\"");
        shadowOf(wm).setConnectionInfo(info);
        broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        assertEquals(200, status.getCode());
        assertEquals("\"Harbour Guest\"", joined.SSID);
    }

    @Test
    public void aVenueThatCannotBeScannedFailsAtTheTimeout() throws Exception {
        // Only another network is visible and new scans fail, so the venue is never found.
        shadowOf(wm).setScanResults(Arrays.asList(ShadowScanResult.newInstance("Other", "00:11:22:33:44:66", "", -50, 2437)));
        shadowOf(wm).setStartScanSucceeds(false);
        Wifi venue = new Wifi(new JSONObject().put("ssid", "Harbour Guest").put("code", "noodles88"));

        new WifiConnectCallback(app, venue, 5000, this, "connectCb").async();
        // Six seconds passes the 5000 ms timeout given above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        assertNull(joined);
        assertEquals("wifi connect failed", status.getMessage());
    }
}
