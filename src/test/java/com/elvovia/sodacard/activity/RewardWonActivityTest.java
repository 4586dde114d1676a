/*
 * Checks the reward-won screen from start to finish. A signed-in member's first offer at brand 101
 * is passed to RewardWonActivity.start from a bare host activity. The test waits for the screen to
 * bind that offer, then reads its name. Clicking the reward button must then start
 * RewardDetailActivity carrying the same offer.
 */
package com.elvovia.sodacard.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.elvovia.TestSupport;
import com.elvovia.data.Offer;
import com.elvovia.sodacard.Member;
import com.soda.mobile.android.R;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RewardWonActivityTest {

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    /** Nothing in the app calls start(); it is called here from a plain activity. */
    @Test
    public void theWonPageShowsTheFirstGiftAndOpensIt() {
        // Signs in a member with points set up at brand 101, then takes the first offer of that
        // membership as the gift the screen should show.
        Member m = Member.signIn().points(101, "st-301", 0);
        Offer welcome = m.profile().getMembership(101).getOffers().get(0);

        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        RewardWonActivity.start(host, "a friend", Collections.singletonList(welcome));
        RewardWonActivity won = TestSupport.opened(host, RewardWonActivity.class);
        // A tag on b_reward is the sign the test uses that the offer has been bound, so tv_name is
        // read only after it appears.
        TestSupport.waitFor(() -> won.findViewById(R.id.b_reward).getTag() != null);
        assertEquals("Free Spring Rolls", Member.text(won, R.id.tv_name));

        won.findViewById(R.id.b_reward).performClick();
        Intent detail = TestSupport.started(won, RewardDetailActivity.class);
        // Offers are matched by id, so the check holds whatever Offer object the serializable
        // extra yields.
        assertEquals(welcome.getId(), ((Offer) detail.getSerializableExtra("offer")).getId());
    }
}
