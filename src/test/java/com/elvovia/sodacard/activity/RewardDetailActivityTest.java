/*
 * Tests the reward detail screen in three cases: redeeming a reward the member can afford, a
 * redeem the server refuses, and sharing a reward as a gift. Each test gives the member points at
 * brand 101, opens reward 1102 through the brand's offer, and waits for the reward's buttons to
 * appear. The redeem helper steps the main looper's clock through the countdown dialog. It shows
 * that the confirm button only takes effect after the full five seconds.
 */
package com.elvovia.sodacard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.elvovia.TestSupport;
import com.elvovia.data.Membership;
import com.elvovia.data.Offer;
import com.elvovia.sodacard.Member;
import com.soda.mobile.android.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RewardDetailActivityTest {

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    /** The brand page's offer of a public reward, as BrandDetailRewardsListFragment opens it. */
    private static RewardDetailActivity open(Membership ms, long rewardId) {
        Intent intent = new Intent();
        intent.putExtra("brand", ms.getBrand());
        // Puts the offer of each match, so with several matches the last one remains as the extra,
        // and with none the intent carries only the brand.
        for (Offer o : ms.getBrand().getOffers()) if (o.getRewardId() == rewardId) intent.putExtra("offer", o);
        return open(intent);
    }

    /** The reward page for the intent, once its reward has loaded. */
    public static RewardDetailActivity open(Intent intent) {
        RewardDetailActivity a = Robolectric.buildActivity(RewardDetailActivity.class, intent).setup().get();
        // The buttons row becomes visible only once the reward has loaded, so no test clicks
        // before then.
        TestSupport.waitFor(() -> a.findViewById(R.id.ll_rewards_button).getVisibility() == View.VISIBLE);
        return a;
    }

    /** Taps redeem, which can be confirmed only once the 5 s countdown is over. */
    static void redeem(RewardDetailActivity a) {
        a.findViewById(R.id.ll_rewards_exchange).performClick();
        Dialog timer = ShadowDialog.getLatestDialog();
        // The button is tapped at 0 s, and the dialog is still showing after 4 s; at 5 s the same
        // tap closes the dialog and the redeem goes ahead.
        timer.findViewById(R.id.b_dialog_layout_negative).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        timer.findViewById(R.id.b_dialog_layout_negative).performClick();
        assertTrue(timer.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        timer.findViewById(R.id.b_dialog_layout_negative).performClick();
        assertFalse(timer.isShowing());
    }

    @Test
    public void redeemingAnAffordableRewardShowsItsCodeAndTakesThePoints() {
        // Gives two points at brand 101 through st-301, and the redeem spends both, leaving 0.
        Member m = Member.signIn().points(101, "st-301", 2);
        final RewardDetailActivity a = open(m.profile().getMembership(101), 1102);
        assertEquals("Free Milk Tea", Member.text(a, R.id.tv_rewards_title));

        redeem(a);
        RedeemActivity r = TestSupport.opened(a, RedeemActivity.class);
        // The redeem code is six uppercase letters or digits.
        assertTrue(Member.text(r, R.id.tv_redeem_code).matches("[A-Z0-9]{6}"));
        assertEquals(0, m.profile().getMembership(101).getPoints());
    }

    @Test
    public void aRedeemTheServerRefusesShowsTheError() {
        Member m = Member.signIn().points(101, "st-301", 2);
        final RewardDetailActivity a = open(m.profile().getMembership(101), 1102);
        // Reward 1102 is redeemed once on the server before the screen's own redeem, so the
        // screen's attempt is refused, shows redeem_fail and starts nothing.
        m.act("type", "redeem", "rewardId", 1102);

        redeem(a);
        TestSupport.waitFor(() -> a.getString(R.string.redeem_fail).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void sharingARewardAsAGiftSendsItsLinkForItsPoints() {
        Member m = Member.signIn().points(101, "st-301", 2);
        final RewardDetailActivity a = open(m.profile().getMembership(101), 1102);

        a.findViewById(R.id.ll_rewards_share).performClick();
        // Confirming the share spends the points and opens a chooser whose inner send intent holds
        // the reward name and a gift link ending in a six-character code.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent send = TestSupport.started(a, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).matches("(?s).*Free Milk Tea.*http://localhost:8089/gift/\\w{6}.*"));
        assertEquals(0, m.profile().getMembership(101).getPoints());
    }
}
