/*
 * Tests the nearby tab, NearbyFragment2, on the home screen: a cuisine filter, a district filter,
 * and ordering by the device's location. The filter tests open the search pane, take the started
 * filter intent and build the filter activity from it themselves. Home's controller is paused
 * meanwhile and resumed after Done, so the tab picks up the choice on its return to the front. The
 * last test feeds a GPS fix into the shadow LocationManager, checks the closest store and its
 * pre-order chip, then checks that the location listeners are gone once the activity is destroyed.
 */
package com.elvovia.sodacard.fragment;

import static com.elvovia.sodacard.Member.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListView;

import com.elvovia.TestSupport;
import com.elvovia.sodacard.Member;
import com.elvovia.sodacard.activity.NavDrawerActivity;
import com.elvovia.sodacard.activity.OrderMenuActivity;
import com.elvovia.sodacard.activity.SearchFilterCuisineActivity;
import com.elvovia.sodacard.activity.SearchFilterLocationActivity;
import com.elvovia.util.PrefUtility;
import com.soda.mobile.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NearbyTest {

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    @Test
    public void aCuisineFilterListsOnlyItsStores() {
        Member.signIn("fb-near-1");
        ActivityController<NavDrawerActivity> home = Member.home();
        NavDrawerActivity act = home.get();
        View list = HomeTest.tab(act, NearbyFragment2.class).getView();
        // Waits for the unfiltered list first, so the later result is known to come from the
        // filter.
        TestSupport.waitFor(() -> texts(list).contains("Green Bowl Sheung Wan"));

        list.findViewById(R.id.iv_nearby_search).performClick();
        // Idling attaches the search pane that the icon opened, since its rows are then found
        // through the activity.
        shadowOf(Looper.getMainLooper()).idle();
        act.findViewById(R.id.rl_search_food).performClick();
        Intent filter = TestSupport.started(act, SearchFilterCuisineActivity.class);
        // Home is paused while the filter screen is up, as it would be under another activity.
        home.pause();
        SearchFilterCuisineActivity cuisine = Robolectric.buildActivity(SearchFilterCuisineActivity.class, filter).setup().get();
        RecyclerView tags = cuisine.findViewById(R.id.recycler);
        Member.row(tags, "Cafe").performClick();
        cuisine.findViewById(R.id.tv_done).performClick();
        // Done finishes the filter activity. No result is delivered back to home here, so the
        // choice has to reach the tab when home resumes.
        assertTrue(cuisine.isFinishing());
        home.resume();

        // The result line becoming visible is the signal that the filtered list has replaced the
        // nearby one.
        TestSupport.waitFor(() -> list.findViewById(R.id.tv_search_result).getVisibility() == View.VISIBLE);
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.rv_list)).getAdapter().getItemCount());
        assertTrue(texts(list).contains("Sunny Side Wan Chai"));
        // Joining the text list with toString lets one contains check fail on any store whose name
        // includes Harbour.
        assertFalse(texts(list).toString().contains("Harbour"));
    }

    @Test
    public void aDistrictFilterListsOnlyTheStoresThere() {
        Member.signIn("fb-near-3");
        ActivityController<NavDrawerActivity> home = Member.home();
        NavDrawerActivity act = home.get();
        View list = HomeTest.tab(act, NearbyFragment2.class).getView();
        list.findViewById(R.id.iv_nearby_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        act.findViewById(R.id.rl_search_location).performClick();
        Intent filter = shadowOf(act).getNextStartedActivity();
        home.pause();
        SearchFilterLocationActivity location = Robolectric.buildActivity(SearchFilterLocationActivity.class, filter).setup().get();
        ExpandableListView districts = location.findViewById(R.id.list);
        // Two groups of districts. Group 1 is expanded so its children get flat positions that can
        // be clicked.
        assertEquals(2, districts.getExpandableListAdapter().getGroupCount());
        districts.expandGroup(1);
        // Kowloon's rows: all of it, Yau Tsim Mong
        districts.performItemClick(null, districts.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        location.findViewById(R.id.tv_done).performClick();
        home.resume();

        TestSupport.waitFor(() -> list.findViewById(R.id.tv_search_result).getVisibility() == View.VISIBLE);
        // The district leaves two stores, and the Mong Kok branch must be one of them.
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.rv_list)).getAdapter().getItemCount());
        assertTrue(texts(list).contains("Harbour Noodle Bar Mong Kok"));
    }

    @Test
    public void nearbyListsTheClosestStoreFirstWithItsFeatureChips() {
        // a build that uses the device's location (DEV builds send 0,0)
        PrefUtility.put("server_name", "DEVSTAGING");
        // The server choice is set before sign-in and home are built, so it is in place when the
        // tab makes its first request.
        android.location.LocationManager lm = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(22.2820);
        here.setLongitude(114.1580);
        here.setTime(System.currentTimeMillis());
        // The GPS provider is enabled and the fix posted before home is built, so the tab's first
        // location read already has this point.
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
        Member.signIn("fb-near-2");
        ActivityController<NavDrawerActivity> home = Member.home();
        NavDrawerActivity act = home.get();

        RecyclerView list = HomeTest.tab(act, NearbyFragment2.class).getView().findViewById(R.id.rv_list);
        TestSupport.waitFor(() -> list.getChildCount() > 0);
        View first = list.getChildAt(0);
        // The first text in the first row is the store's name; Central must be the closest store
        // to the simulated point.
        assertEquals("Harbour Noodle Bar Central", texts(first).get(0));

        // no open order: the pre-order chip opens the store's menu
        View chip = (View) Member.withText(first, act.getString(R.string.pre_order)).getParent();
        // A width above zero shows that the chip was laid out, not just present in the tree.
        assertTrue(chip.getWidth() > 0);
        chip.performClick();
        Intent menu = TestSupport.started(act, OrderMenuActivity.class);
        // The menu intent carries store 201 as a long extra; the 0 is only the default used when
        // the extra is missing.
        assertEquals(201, menu.getLongExtra("intent.store.id", 0));

        // the location updates end with the screen
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        // Taking the controller through pause, stop and destroy must remove every location
        // listener the tab registered.
        home.pause().stop().destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }
}
