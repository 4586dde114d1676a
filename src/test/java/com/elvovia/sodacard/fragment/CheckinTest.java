package com.elvovia.sodacard.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elvovia.Beacons;
import com.elvovia.TestSupport;
import com.elvovia.manager.ProfileManager;
import com.elvovia.manager.SodaProximityManager;
import com.elvovia.sodacard.activity.BrandDetailActivityV2;
import com.elvovia.sodacard.activity.HelpActivity;
import com.elvovia.sodacard.activity.NavDrawerActivity;
import com.elvovia.sodacard.activity.NewWelcomeJoinActivity;
import com.elvovia.sodacard.activity.StationListActivity;
import com.elvovia.sodacard.dialog.ConnectionDialog;
import com.elvovia.util.AlertUtil;
import com.elvovia.sodacard.Member;
import com.soda.mobile.android.R;

import java.time.Duration;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

@RunWith(RobolectricTestRunner.class)
public class CheckinTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.backend();
        Member.signIn();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void aBeaconOfAStationChecksTheMemberInOnTheHomeScreen() throws Exception {
        join(101);
        NavDrawerActivity home = Robolectric.buildActivity(NavDrawerActivity.class).setup().windowFocusChanged(true).get();
        Beacons.advertise("00:11:22:33:44:55", 1001, 1, -60);
        stationsLoaded();
        idle(2000);
        assertEquals("+10", text(popup().findViewById(R.id.tv_popup_checkin_point_num)));
        idle(AlertUtil.DIALOG_TIMEOUT);
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(BrandDetailActivityV2.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getBooleanExtra("showReferral", false));
        assertEquals(10, membership(101).getLong("points"));
    }

    @Test
    public void aStationOfABrandNotJoinedYetOffersToJoinByCheckingIn() throws Exception {
        NavDrawerActivity home = Robolectric.buildActivity(NavDrawerActivity.class).setup().get();
        Beacons.advertise("00:11:22:33:44:55", 2002, 2, -65);
        stationsLoaded();
        idle(2000);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(NewWelcomeJoinActivity.class.getName(), intent.getComponent().getClassName());

        NewWelcomeJoinActivity join = Robolectric.buildActivity(NewWelcomeJoinActivity.class, intent).setup().get();
        assertEquals("+5", text(join.findViewById(R.id.tv_welcome_join_point_num)));
        join.findViewById(R.id.tv_welcome_join_submit).performClick();
        TestSupport.waitFor(join::isFinishing);
        assertEquals(BrandDetailActivityV2.class.getName(), shadowOf(join).getNextStartedActivity().getComponent().getClassName());
        assertEquals(5, membership(102).getLong("points"));
    }

    @Test
    public void theStationListChecksInAtAStationFoundOnWifi() throws Exception {
        join(101);
        wifi("HarbourNoodle-MK");
        StationListActivity list = Robolectric.buildActivity(StationListActivity.class).setup().get();
        stationsLoaded();
        idle(1000);
        View row = QueueTest.row(list.findViewById(R.id.rv_checkin), 0);
        assertEquals("Harbour Noodle Bar", text(row.findViewById(R.id.tv_checkin_item_station_name)));

        row.findViewById(R.id.tv_checkin_item_btn).performClick();
        assertEquals("+10", text(popup().findViewById(R.id.tv_popup_checkin_point_num)));
        idle(AlertUtil.DIALOG_TIMEOUT);
        assertEquals(BrandDetailActivityV2.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals(10, membership(101).getLong("points"));
    }

    @Test
    public void whoCannotCheckInIsSentToHelp() {
        StationListActivity list = Robolectric.buildActivity(StationListActivity.class).setup().get();
        list.findViewById(R.id.ll_checkin_btn).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theHomeScreenAsksToTurnOnBluetoothOrWifiForCheckIn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        Robolectric.buildActivity(NavDrawerActivity.class).setup();
        idle(2000);
        ConnectionDialog dialog = (ConnectionDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.check_the_setting), text(dialog.findViewById(R.id.tv_connect_checking)));

        dialog.findViewById(R.id.rl_connect_bluetooth).performClick();
        assertTrue(adapter.isEnabled());
        assertEquals(app.getString(R.string.ok_ready_for_checkin), text(dialog.findViewById(R.id.tv_connect_checking)));
    }

    private static void join(long brandId) {
        Member.post("/api/v1/reward/activity.json", "type", "join", "brandId", brandId);
        ProfileManager.getDefault().refresh();
        TestSupport.waitFor(() -> ProfileManager.getDefault().getProfile().getMembership(brandId) != null);
    }

    private static JSONObject membership(long brandId) throws Exception {
        JSONArray all = (JSONArray) Member.get("/api/v1/reward/membership.json").opt("data");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getLong("brandId") == brandId) return all.getJSONObject(i);
        return null;
    }

    /** The check-in points popup (a progress dialog may be shown before it). */
    private static Dialog popup() {
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_popup_checkin_point_num) != null);
        return ShadowDialog.getLatestDialog();
    }

    private void stationsLoaded() {
        SodaProximityManager spm = SodaProximityManager.getDefault(app);
        TestSupport.waitFor(() -> !spm.getAllStations().isEmpty());
    }

    private void wifi(String ssid) {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setScanResults(Collections.singletonList(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", "", -55, 2412)));
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
