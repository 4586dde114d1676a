package com.elvovia.sodacard.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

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
        Member m = Member.signIn().points(101, "st-301", 0);
        Offer welcome = m.profile().getMembership(101).getOffers().get(0);

        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        RewardWonActivity.start(host, "a friend", Collections.singletonList(welcome));
        Intent start = shadowOf(host).getNextStartedActivity();
        final RewardWonActivity won = Robolectric.buildActivity(RewardWonActivity.class, start).setup().get();
        TestSupport.waitFor(() -> won.findViewById(R.id.b_reward).getTag() != null);
        assertEquals("Free Spring Rolls", ((TextView) won.findViewById(R.id.tv_name)).getText().toString());

        won.findViewById(R.id.b_reward).performClick();
        Intent detail = shadowOf(won).getNextStartedActivity();
        assertEquals(welcome.getId(), ((Offer) detail.getSerializableExtra("offer")).getId());
        assertEquals(RewardDetailActivity.class.getName(), detail.getComponent().getClassName());
    }
}
