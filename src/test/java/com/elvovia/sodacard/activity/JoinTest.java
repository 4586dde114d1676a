/*
 * Takes a newly signed-in member from the nearby tab to membership in two ways: a brand with a
 * welcome gift opens ClaimGiftActivity, and one without opens JoinNowActivity. Both end by
 * starting that brand's page and listing the brand on home. The h3000dp qualifier makes the screen
 * tall, so more rows are laid out and can be found. Home is paused while another screen is in
 * front and resumed afterwards, and the test then waits for the new store in its list.
 */
package com.elvovia.sodacard.activity;

import static com.elvovia.sodacard.Member.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.elvovia.TestSupport;
import com.elvovia.data.Membership;
import com.elvovia.sodacard.Member;
import com.soda.mobile.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class JoinTest {

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    /** Taps a store in the home's nearby tab and returns the screen it starts. */
    static Intent tapNearby(NavDrawerActivity home, String store) {
        // Nearby rows load asynchronously, so the store row is waited for; only the intent the tap
        // starts is returned, not a built screen.
        RecyclerView nearby = home.findViewById(R.id.rv_list);
        TestSupport.waitFor(() -> Member.row(nearby, store) != null);
        Member.row(nearby, store).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void claimingTheWelcomeGiftOrJoiningABrandWithoutOneJoinsItAndOpensItsPage() {
        Member.signIn("fb-join-1");
        ActivityController<NavDrawerActivity> home = Member.home();
        Intent claim = tapNearby(home.get(), "Harbour Noodle Bar Central");
        assertEquals(ClaimGiftActivity.class.getName(), claim.getComponent().getClassName());

        home.pause();
        ClaimGiftActivity gift = Robolectric.buildActivity(ClaimGiftActivity.class, claim).setup().get();
        // Waits for the gift's name so the gift has loaded before it is claimed.
        TestSupport.waitFor(() -> texts(gift.findViewById(android.R.id.content)).contains("Free Spring Rolls"));
        gift.findViewById(R.id.ll_claim_btn).performClick();
        // Claiming must open the page with a membership of brand 101 and finish the gift screen.
        Intent page = TestSupport.started(gift, BrandDetailActivityV2.class);
        assertEquals(101, ((Membership) page.getSerializableExtra("membership")).getBrandId());
        assertTrue(gift.isFinishing());

        home.resume();
        RecyclerView stores = home.get().findViewById(R.id.recycler);
        // Home reloads after resume, and the joined brand shows in its store list under the brand
        // name rather than the store name.
        TestSupport.waitFor(() -> Member.row(stores, "Harbour Noodle Bar") != null);

        // then a second brand, one without a gift or ads: joining opens its page and home lists it (its ads header gone)
        Intent join = tapNearby(home.get(), "Sunny Side Wan Chai");
        assertEquals(JoinNowActivity.class.getName(), join.getComponent().getClassName());
        JoinNowActivity now = Robolectric.buildActivity(JoinNowActivity.class, join).setup().get();
        // Home is paused while JoinNowActivity is in front, as in the first part.
        home.pause();
        now.findViewById(R.id.tv_join_now_submit).performClick();
        page = TestSupport.started(now, BrandDetailActivityV2.class);
        assertEquals(102, ((Membership) page.getSerializableExtra("membership")).getBrandId());
        assertNotNull(Member.profile().getMembership(102)); // the join's own profile refresh
        home.resume();
        TestSupport.waitFor(() -> Member.row(stores, "Sunny Side Cafe") != null);
        // Lets pending main-thread work finish before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
