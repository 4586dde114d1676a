/*
 * Tests the inbox section of NavDrawerActivity for a member who, in setUp, signed in and recorded
 * points at brand 101. messages returns the inbox list once its first row is bound, and is public
 * so other tests can reuse it. One test checks the single message and follows its link to the
 * reward page. The other fakes a device whose mobile network info is null but whose Wi-Fi is
 * connected, and checks that the inbox still loads.
 */
package com.elvovia.sodacard.fragment;

import static com.elvovia.sodacard.Member.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvovia.TestSupport;
import com.elvovia.sodacard.Member;
import com.elvovia.sodacard.activity.NavDrawerActivity;
import com.elvovia.sodacard.activity.RewardDetailActivity;
import com.elvovia.sodacard.activity.RewardDetailActivityTest;
import com.soda.mobile.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class InboxFragmentTest {

    @Before
    public void setUp() {
        TestSupport.backend();
        // Runs before each test, so both tests see the inbox that results from this sign-in and
        // points record.
        Member.signIn().points(101, "st-301", 0);
    }

    /**
     * Takes any android.app.Activity that holds an rv_history list. It returns only once position
     * 0 has a view holder, so callers can read that row at once.
     */
    public static RecyclerView messages(android.app.Activity host) {
        final RecyclerView rows = (RecyclerView) host.findViewById(R.id.rv_history);
        TestSupport.waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null);
        return rows;
    }

    @Test
    public void theInboxListsMessagesAndAMessagesLinkOpensItsOffer() {
        RecyclerView rows = messages(Member.section(NavDrawerActivity.MenuData.INBOX));
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Harbour Noodle Bar (Offers)", text(row, R.id.tv_inbox_brand));
        assertEquals("Your welcome gift is waiting: Free Spring Rolls", text(row, R.id.tv_inbox_desc));

        row.performClick();
        // The link's activity is started from the application context rather than the activity, so
        // the started intent is looked up there.
        Intent link = TestSupport.started(RuntimeEnvironment.getApplication(), RewardDetailActivity.class);
        // RewardDetailActivityTest.open builds the reward page from the link's intent, and its
        // title must name the same reward as the message.
        assertEquals("Free Spring Rolls", text(RewardDetailActivityTest.open(link), R.id.tv_rewards_title));
    }

    @Test
    public void aWifiOnlyDeviceWithNoMobileRadioStillLoadsTheInbox() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mapping TYPE_MOBILE to null makes the mobile network lookup return null, as it does on a
        // device with no mobile radio.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // A connected Wi-Fi entry, so the app still sees a working network.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        RecyclerView rows = messages(Member.section(NavDrawerActivity.MenuData.INBOX));
        assertEquals(1, rows.getAdapter().getItemCount());
    }
}
