/*
 * Follows a gift between two members. The giver gifts reward 1102 and gets back a code, and a
 * second member redeems that code. The second member's home screen then shows ReceivedGiftDialog.
 * Its detail link opens RewardDetailActivity flagged as received, carrying the Free Milk Tea offer
 * with a filled-in validity rather than the bare expire text.
 */
package com.elvovia.sodacard.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elvovia.TestSupport;
import com.elvovia.data.Offer;
import com.elvovia.sodacard.Member;
import com.elvovia.sodacard.activity.NavDrawerActivity;
import com.elvovia.sodacard.activity.RewardDetailActivity;
import com.elvovia.sodacard.activity.RewardDetailActivityTest;
import com.soda.mobile.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceivedGiftDialogTest {

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    @Test
    public void aGiftFromAFriendShowsOnTheHomePageAndOpensItsReward() {
        // The act call returns the server's reply; the gift code is read from its data object.
        String code = Member.signIn().points(101, "st-301", 2).act("type", "gift", "rewardId", 1102)
                .optJSONObject("data").optString("code");
        // The test relies on this second signIn making the friend the member whose home screen
        // opens below.
        Member friend = Member.signIn();
        friend.act("type", "code", "code", code);
        friend.profile();

        final NavDrawerActivity home = Robolectric.buildActivity(NavDrawerActivity.class).setup().get();
        TestSupport.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("received.gift") != null);
        final ReceivedGiftDialog gift = (ReceivedGiftDialog) home.getSupportFragmentManager().findFragmentByTag("received.gift");
        // A tag on the detail link is the sign that the gift dialog has bound its offer.
        TestSupport.waitFor(() -> gift.getView().findViewById(R.id.tv_view_detail).getTag() != null);
        assertEquals(home.getString(R.string.you_got_a_gift_from_your_friend), Member.text(gift.getView(), R.id.tv_label));

        gift.getView().findViewById(R.id.tv_view_detail).performClick();
        Intent detail = TestSupport.started(home, RewardDetailActivity.class);
        assertTrue(detail.getBooleanExtra("fromReceive", false));
        assertEquals("Free Milk Tea", ((Offer) detail.getSerializableExtra("offer")).getReward().getName());
        RewardDetailActivity reward = RewardDetailActivityTest.open(detail);
        // The valid-till text must differ from the bare expire string, which shows that a date has
        // been filled in.
        assertNotEquals(reward.getString(R.string.expire), Member.text(reward, R.id.tv_rewards_valid_till));
    }
}
