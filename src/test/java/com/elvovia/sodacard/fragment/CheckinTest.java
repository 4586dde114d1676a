/*
 * Tests check-in by beacon, by Wi-Fi and by tap, and the prompt to turn on Bluetooth. Each test
 * starts the backend, signs a member in and turns on the shadow Bluetooth adapter. It then
 * advertises a beacon or sets Wi-Fi scan results, waits for the proximity manager to hold
 * stations, and advances the main looper's clock so timed work runs. A joined brand shows a points
 * popup and then, after AlertUtil.DIALOG_TIMEOUT, opens the brand page, unless the screen was
 * destroyed meanwhile. A brand not yet joined opens the join screen instead.
 */
package com.elvovia.sodacard.fragment;

import static com.elvovia.sodacard.Member.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.elvovia.Beacons;
import com.elvovia.TestSupport;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

@RunWith(RobolectricTestRunner.class)
public class CheckinTest {

    /**
     * The Robolectric application, used for system services, the proximity manager and string
     * lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Member member;

    @Before
    public void setUp() {
        TestSupport.backend();
        member = Member.signIn();
        // Bluetooth starts enabled; the prompt tests switch it off or mark it unsupported.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void aBeaconOfAStationChecksTheMemberInOnTheHomeScreen() {
        member.points(101, "st-301", 0);
        NavDrawerActivity home = Robolectric.buildActivity(NavDrawerActivity.class).setup().windowFocusChanged(true).get();
        Beacons.advertise("00:11:22:33:44:55", 1001, 1, -60);
        // The beacon can only be matched once stations are loaded, so the test waits for them
        // before moving time on.
        stationsLoaded();
        // Two seconds of main-looper time let scanning pick up the beacon and start the check-in.
        idle(2000);
        // A check-in at brand 101 from 0 points shows +10 in the popup and leaves the membership
        // at 10.
        assertEquals("+10", text(popup(), R.id.tv_popup_checkin_point_num));
        // The brand page follows the popup's timeout, so the clock is moved by that delay.
        idle(AlertUtil.DIALOG_TIMEOUT);
        Intent detail = TestSupport.started(home, BrandDetailActivityV2.class);
        // A brand page opened after a check-in is asked to show the referral prompt.
        assertTrue(detail.getBooleanExtra("showReferral", false));
        assertEquals(10, Member.profile().getMembership(101).getPoints());
    }

    @Test
    public void leavingHomeDuringThePointsPopupOpensNoBrandPage() {
        member.points(101, "st-301", 0);
        ActivityController<NavDrawerActivity> home = Robolectric.buildActivity(NavDrawerActivity.class).setup().windowFocusChanged(true);
        Beacons.advertise("00:11:22:33:44:55", 1001, 1, -60);
        stationsLoaded();
        idle(2000);
        popup();
        // The home screen is destroyed while the popup is up; once the timeout passes, no brand
        // page may have been started.
        home.pause().stop().destroy();
        idle(AlertUtil.DIALOG_TIMEOUT);
        openedNoBrandPage(home.get());
    }

    @Test
    public void aStationOfABrandNotJoinedYetOffersToJoinByCheckingIn() {
        // No points are set up here, so brand 102 has not been joined, and its station leads to
        // the join screen.
        NavDrawerActivity home = Robolectric.buildActivity(NavDrawerActivity.class).setup().get();
        Beacons.advertise("00:11:22:33:44:55", 2002, 2, -65);
        stationsLoaded();
        idle(2000);
        NewWelcomeJoinActivity join = TestSupport.opened(home, NewWelcomeJoinActivity.class);
        assertEquals("+5", text(join, R.id.tv_welcome_join_point_num));
        join.findViewById(R.id.tv_welcome_join_submit).performClick();
        // Waits for the join screen to finish before checking that it started the brand page with
        // 5 points at brand 102.
        TestSupport.waitFor(join::isFinishing);
        TestSupport.started(join, BrandDetailActivityV2.class);
        assertEquals(5, Member.profile().getMembership(102).getPoints());
    }

    @Test
    public void theStationListChecksInAtAStationFoundOnWifi() {
        member.points(101, "st-301", 0);
        // A Wi-Fi scan result with this network name is what lets the station list find the
        // Harbour Noodle Bar station.
        wifi("HarbourNoodle-MK");
        StationListActivity list = Robolectric.buildActivity(StationListActivity.class).setup().get();
        stationsLoaded();
        idle(1000);
        View row = Member.row(list.findViewById(R.id.rv_checkin), 0);
        assertEquals("Harbour Noodle Bar", text(row, R.id.tv_checkin_item_station_name));

        // Tapping the row's button checks in directly, with no beacon involved.
        row.findViewById(R.id.tv_checkin_item_btn).performClick();
        assertEquals("+10", text(popup(), R.id.tv_popup_checkin_point_num));
        idle(AlertUtil.DIALOG_TIMEOUT);
        TestSupport.started(list, BrandDetailActivityV2.class);
        assertEquals(10, Member.profile().getMembership(101).getPoints());
    }

    @Test
    public void leavingTheStationListDuringThePointsPopupOpensNoBrandPage() {
        member.points(101, "st-301", 0);
        wifi("HarbourNoodle-MK");
        ActivityController<StationListActivity> list = Robolectric.buildActivity(StationListActivity.class).setup();
        stationsLoaded();
        idle(1000);
        Member.row(list.get().findViewById(R.id.rv_checkin), 0).findViewById(R.id.tv_checkin_item_btn).performClick();
        popup();
        list.pause().stop().destroy();
        idle(AlertUtil.DIALOG_TIMEOUT);
        openedNoBrandPage(list.get());
    }

    @Test
    public void whoCannotCheckInIsSentToHelp() {
        StationListActivity list = Robolectric.buildActivity(StationListActivity.class).setup().get();
        // With no station found, the check-in button sends the member to HelpActivity.
        list.findViewById(R.id.ll_checkin_btn).performClick();
        TestSupport.started(list, HelpActivity.class);
    }

    @Test
    public void theHomeScreenAsksToTurnOnBluetoothOrWifiForCheckIn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        // With Bluetooth off, two seconds after setup the home screen shows ConnectionDialog
        // asking to check the setting.
        Robolectric.buildActivity(NavDrawerActivity.class).setup();
        idle(2000);
        View dialog = ((ConnectionDialog) ShadowDialog.getLatestDialog()).getWindow().getDecorView();
        assertEquals(app.getString(R.string.check_the_setting), text(dialog, R.id.tv_connect_checking));

        // Tapping the Bluetooth row must turn the adapter on and change the text to ready for
        // check-in.
        dialog.findViewById(R.id.rl_connect_bluetooth).performClick();
        assertTrue(adapter.isEnabled());
        assertEquals(app.getString(R.string.ok_ready_for_checkin), text(dialog, R.id.tv_connect_checking));
    }

    @Test
    public void theBluetoothRowOfTheCheckInPromptDoesNothingOnADeviceWithoutBluetooth() {
        // With Bluetooth unsupported, tapping the same row leaves the prompt text unchanged.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Robolectric.buildActivity(NavDrawerActivity.class).setup();
        idle(2000);
        View dialog = ((ConnectionDialog) ShadowDialog.getLatestDialog()).getWindow().getDecorView();

        dialog.findViewById(R.id.rl_connect_bluetooth).performClick();
        assertEquals(app.getString(R.string.check_the_setting), text(dialog, R.id.tv_connect_checking));
    }

    /** The check-in points popup (a progress dialog may be shown before it). */
    private static View popup() {
        // Waits for a dialog holding the popup's point view, passing over any earlier progress
        // dialog without it. The decor view is returned so lookups span the whole window.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_popup_checkin_point_num) != null);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void openedNoBrandPage(Activity screen) {
        // Drains every started intent and fails if any targets BrandDetailActivityV2; intents with
        // no component are allowed.
        for (Intent i; (i = shadowOf(screen).getNextStartedActivity()) != null; )
            assertFalse(i.getComponent() != null && i.getComponent().getClassName().equals(BrandDetailActivityV2.class.getName()));
    }

    private void stationsLoaded() {
        SodaProximityManager spm = SodaProximityManager.getDefault(app);
        // The beacon and Wi-Fi steps wait until the manager reports at least one station.
        TestSupport.waitFor(() -> !spm.getAllStations().isEmpty());
    }

    private void wifi(String ssid) {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // One scan result with this network name, a fixed BSSID, empty capabilities, level -55 and
        // a frequency of 2412 MHz.
        shadowOf(wm).setScanResults(Collections.singletonList(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", "", -55, 2412)));
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs the tasks due within it, so delayed
        // posts fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
