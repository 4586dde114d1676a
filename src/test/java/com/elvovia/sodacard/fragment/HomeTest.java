/*
 * Drives NavDrawerActivity's home screen for freshly signed-in members against the test backend.
 * Three static helpers reach into it. loyalty returns the fragment in the drawer content frame.
 * tab scans that fragment's child fragments for one of a given class, and NearbyTest reuses it.
 * badge walks a view tree depth-first for the first BadgeView. The tests cover the stores tab with
 * its ads, the rewards and nearby tabs, a new member's empty state, the scan button's animation
 * flag, the open pre-order banner and the toolbar's queue counter.
 */
package com.elvovia.sodacard.fragment;

import static com.elvovia.sodacard.Member.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.elvovia.TestSupport;
import com.elvovia.data.Brand;
import com.elvovia.data.Order;
import com.elvovia.sodacard.Member;
import com.elvovia.sodacard.activity.BrandDetailActivityV2;
import com.elvovia.sodacard.activity.NavDrawerActivity;
import com.elvovia.sodacard.activity.OrderDetailActivity;
import com.elvovia.ui.SignalImage;
import com.readystatesoftware.viewbadger.BadgeView;
import com.soda.mobile.android.R;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    /**
     * Casts whatever sits in fl_nav_drawer_content, so it works only while the loyalty section is
     * the one shown.
     */
    static LoyaltyTabFragment loyalty(NavDrawerActivity act) {
        return (LoyaltyTabFragment) act.getSupportFragmentManager().findFragmentById(R.id.fl_nav_drawer_content);
    }

    static <T extends Fragment> T tab(NavDrawerActivity act, Class<T> cls) {
        // Returns the first child fragment that is an instance of cls, subclasses included. It
        // returns null when none matches, and callers then fail on getView().
        for (Fragment f : loyalty(act).getChildFragmentManager().getFragments()) if (cls.isInstance(f)) return cls.cast(f);
        return null;
    }

    /**
     * Checks the view itself first, then each child in order, recursing into groups. Returns null
     * for a non-group view or for a tree with no BadgeView.
     */
    static BadgeView badge(View v) {
        if (v instanceof BadgeView) return (BadgeView) v;
        // The instanceof test sits in the loop condition, so a plain View never enters the loop
        // and never reaches the cast.
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            BadgeView b = badge(((android.view.ViewGroup) v).getChildAt(i));
            if (b != null) return b;
        }
        return null;
    }

    @Test
    public void homeShowsMyStoresWithTheirAdsNearbyStoresAndMyRewards() {
        // Signs in with 101, the brand id that the store row's click must carry at the end of this
        // test.
        Member.signIn("fb-home-1", 101);
        NavDrawerActivity act = Member.home().get();

        RecyclerView stores = tab(act, MembershipListFragment.class).getView().findViewById(R.id.recycler);
        // The stores tab fills asynchronously, so the test waits until a row with the store's name
        // exists.
        TestSupport.waitFor(() -> Member.row(stores, "Harbour Noodle Bar") != null);
        // The ads pager is a view inside the store list's RecyclerView, so it is found through
        // stores and not through the activity.
        ViewPager ads = stores.findViewById(R.id.vp_slide_show);
        assertEquals(1, ads.getAdapter().getCount());
        View rewards = tab(act, RewardsListFragment.class).getView();
        TestSupport.waitFor(() -> texts(rewards).contains("Free Spring Rolls"));
        // The reward's image arrives after its text, so it gets a wait of its own.
        TestSupport.waitFor(() -> ((ImageView) rewards.findViewById(R.id.iv_rewards_item_product)).getDrawable() != null);
        // The badge found anywhere under the loyalty fragment's view must read one, matching the
        // single reward listed.
        assertEquals("1", badge(loyalty(act).getView()).getText().toString());
        View nearby = tab(act, NearbyFragment2.class).getView();
        TestSupport.waitFor(() -> texts(nearby).contains("Green Bowl Sheung Wan"));

        Member.row(stores, "Harbour Noodle Bar").performClick();
        Intent detail = TestSupport.started(act, BrandDetailActivityV2.class);
        assertEquals(101, ((Brand) detail.getSerializableExtra("brand")).getId());
    }

    @Test
    public void aNewMemberSeesTheBrandLogosAndIsTakenToNearby() {
        // Signs in without a brand id, so this member has no stores and the tab shows its
        // no-members view.
        Member.signIn("fb-home-2");
        NavDrawerActivity act = Member.home().get();

        View stores = tab(act, MembershipListFragment.class).getView();
        TestSupport.waitFor(() -> stores.findViewById(R.id.view_data_no_members).getVisibility() == View.VISIBLE);
        // The empty state lists eight brand logos.
        assertEquals(8, ((RecyclerView) stores.findViewById(R.id.rv_membership_brands)).getAdapter().getItemCount());
        // The pager then moves by itself to page 1, which the test name gives as Nearby.
        TestSupport.waitFor(() -> ((ViewPager) loyalty(act).getView().findViewById(R.id.viewpager)).getCurrentItem() == 1);
    }

    @Test
    public void theScanButtonAnimatesOnlyWhenItsAnimationRuns() {
        Member.signIn("fb-home-5");
        NavDrawerActivity act = Member.home().get();
        // home scans from the start, so the refresh tick starts the button's animation, which
        // can't run before the button is first drawn (nothing is drawn here)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        SignalImage signal = act.findViewById(R.id.signal);
        // Compares the drawable's running state with the view's own flag, so the test holds
        // whichever way the animation stands after two seconds.
        assertEquals(((AnimationDrawable) signal.getBackground()).isRunning(), signal.isAnimating());
    }

    @Test
    public void theOpenPreOrderBannerOpensTheOrder() throws Exception {
        Member.signIn("fb-home-3");
        // A cart with one item, i1 of category c1, at store 201. It is posted before home opens so
        // the banner has an open order to show.
        JSONObject cart = new JSONObject().put("storeId", 201)
                .put("items", new JSONArray().put(new JSONObject().put("categoryId", "c1").put("itemIds", new JSONArray().put("i1"))));
        // The order id the backend returns is what the banner's intent must carry.
        String orderId = Member.post("/api/v1/menu/order.json", cart).getJSONObject("data").getString("id");
        NavDrawerActivity act = Member.home().get();

        View banner = act.findViewById(R.id.rl_exist_order);
        TestSupport.waitFor(() -> banner.getVisibility() == View.VISIBLE);
        act.findViewById(R.id.btn_exist_order).performClick();
        Intent order = TestSupport.started(act, OrderDetailActivity.class);
        assertEquals(orderId, ((Order) order.getSerializableExtra("intent.order")).getId());
    }

    @Test
    public void theQueueCounterShowsMyTicketsAndOpensThem() {
        Member.signIn("fb-home-4");
        // One ticket for two seats at store 201, so the counter should read one.
        Member.post("/api/v1/queue/ticket.json", "storeId", 201, "seats", 2);
        ActivityController<NavDrawerActivity> home = Member.home();
        NavDrawerActivity act = home.get();
        // once the first frame has built the toolbar menu, coming back to home fetches the count
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Pause then resume replays a return to home on the same activity instance, after its
        // toolbar menu exists.
        home.pause().resume();

        MenuItem queue = ((Toolbar) act.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_queue);
        // The queue item is hidden until the count arrives, so its visibility is the signal to
        // read the counter.
        TestSupport.waitFor(queue::isVisible);
        View counter = queue.getActionView();
        assertEquals("1", Member.text(counter, R.id.tv_queue_count));
        counter.findViewById(R.id.rl_home_queue).performClick();
        // Idling runs the fragment transaction that the click queued, so the content frame then
        // holds MyTicketListFragment.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(act.getSupportFragmentManager().findFragmentById(R.id.fl_nav_drawer_content) instanceof MyTicketListFragment);
    }
}
