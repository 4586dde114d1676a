/*
 * Checks a member's brand page as reached from the store list on the home screen, with the backend
 * started before each test. myBrandPage opens home through Member.home, taps the store's row, and
 * builds BrandDetailActivityV2 from the intent that tap started, waiting until the page's pager
 * has an adapter. The test then reads the title, points, tabs, rewards, promotions, details text
 * and images off that page.
 */
package com.elvovia.sodacard.activity;

import static com.elvovia.sodacard.Member.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.elvovia.TestSupport;
import com.elvovia.sodacard.Member;
import com.soda.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrandDetailTest {

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    /** A member's brand page as the My stores list opens it. */
    static BrandDetailActivityV2 myBrandPage(String brandName) {
        NavDrawerActivity home = Member.home().get();
        RecyclerView stores = home.findViewById(R.id.recycler);
        TestSupport.waitFor(() -> Member.row(stores, brandName) != null);
        Member.row(stores, brandName).performClick();
        // The tap only records a started intent; building the activity from it is what brings the
        // page into being.
        Intent detail = shadowOf(home).getNextStartedActivity();
        BrandDetailActivityV2 page = Robolectric.buildActivity(BrandDetailActivityV2.class, detail).setup().get();
        // The pager's adapter is set only after the brand has loaded, so the wait checks both that
        // the pager exists and that it has an adapter.
        TestSupport.waitFor(() -> ((ViewPager) page.findViewById(R.id.vp_brand)) != null
                && ((ViewPager) page.findViewById(R.id.vp_brand)).getAdapter() != null);
        return page;
    }

    @Test
    public void theBrandPageShowsMyPointsAndItsTabs() {
        Member.signIn("fb-brand-1", 101);
        // The 10 points asserted below are what the profile holds after the join and this code.
        Member.post("/api/v1/reward/activity.json", "type", "code", "code", "welcome10");
        // The refresh runs before home opens, so the store list and the page it opens see the
        // points the code added.
        Member.profile();
        BrandDetailActivityV2 page = myBrandPage("Harbour Noodle Bar");

        assertEquals("Harbour Noodle Bar", Member.text(page, R.id.tv_merchant_title));
        assertEquals("10", Member.text(page, R.id.tv_merchant_points_num));
        // no checkins yet: the checkins section is hidden, though the brand has offers
        assertEquals(View.INVISIBLE, page.findViewById(R.id.ll_merchant_points_checkin).getVisibility());
        TabLayout tabs = page.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        assertEquals(List.of("Rewards", "Moments", "Promotions", "Details"), titles);
        // the rewards tab: my welcome gift, then the rewards my points buy
        List<String> rewards = texts(page.findViewById(R.id.rv_detail_rewards));
        assertTrue(rewards.containsAll(List.of("Free Spring Rolls", "Free Milk Tea", "20")));
        assertTrue(texts(page.findViewById(R.id.rv_promotion)).contains("Noodle Week"));
        // a promotion opens its link: this one, the brand's own page
        Member.row(page.findViewById(R.id.rv_promotion), "Noodle Week").performClick();
        // The promotion's link reopens BrandDetailActivityV2 for brand 101 itself, which is why
        // its brandId extra is checked.
        Intent link = TestSupport.started(page.getApplication(), BrandDetailActivityV2.class);
        assertEquals(101, link.getLongExtra("brandId", 0));
        // The Details tab's location text is found under the same pager as the other tabs.
        assertTrue(texts(page.findViewById(R.id.vp_brand)).contains("2 Location (show more)"));
        ImageView cover = page.findViewById(R.id.iv_merchant_cover), logo = page.findViewById(R.id.iv_merchant_detail_logo);
        // Cover and logo load asynchronously, so the test waits for both drawables instead of
        // checking them at once.
        TestSupport.waitFor(() -> cover.getDrawable() != null && logo.getDrawable() != null);
    }
}
