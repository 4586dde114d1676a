/*
 * Drives HipriEnableRouteCallback against a mobile route set on the shadow ConnectivityManager and
 * records what it passes back through routeCb. One test gives a connected route and expects the
 * server host resolved; the other gives a disconnected one and expects a failure message with no
 * address.
 */
package com.elvovia.base.callback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.androidquery.callback.AjaxStatus;
import com.elvovia.TestSupport;
import com.elvovia.util.PrefUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class HipriEnableRouteCallbackTest {

    private Application app;
    private AjaxStatus status;
    private Integer ip;

    /**
     * Invoked by the name passed as "routeCb", so renaming it or changing its parameters breaks
     * both tests.
     */
    public void routeCb(String host, Integer ip, AjaxStatus status) {
        this.ip = ip;
        this.status = status;
    }

    @Before
    public void setUp() {
        TestSupport.backend();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Sets the TYPE_MOBILE_HIPRI network with the given state and availability.
     */
    private void mobileRoute(NetworkInfo.State state, boolean available) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI, ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_MOBILE_HIPRI, 0, available, state));
    }

    @Test
    public void aConnectedMobileRouteResolvesTheServerHost() {
        mobileRoute(NetworkInfo.State.CONNECTED, true);
        new HipriEnableRouteCallback(app, PrefUtility.getSecure() + "/api/status", this, "routeCb", 5000).async();
        // status is set on every outcome, so it is the signal to stop waiting.
        TestSupport.waitFor(() -> status != null);
        // 0x0100007f has 0x7f as its lowest byte; read lowest byte first it gives 127, 0, 0, 1.
        assertEquals("127.0.0.1 as the routing table's int", Integer.valueOf(0x0100007f), ip);
    }

    @Test
    public void anUnavailableMobileRouteFails() {
        mobileRoute(NetworkInfo.State.DISCONNECTED, false);
        new HipriEnableRouteCallback(app, PrefUtility.getSecure(), this, "routeCb", 5000).async();
        TestSupport.waitFor(() -> status != null);
        // A failed route leaves the address unset.
        assertEquals(null, ip);
        assertEquals("3g enable failed", status.getMessage());
    }
}
