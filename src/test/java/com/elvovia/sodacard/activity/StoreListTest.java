/*
 * Covers the store list opened from three places on a brand page: the address row, the reservation
 * row and the feedback row in the earn dialog. Address rows open a geo view after a confirming
 * alert, and they also dial the store. The reservation list holds only the store that takes
 * bookings and opens its booking page in WebviewActivity. The feedback list opens the brand survey
 * for the chosen store, or an alert naming the brand when there is no survey.
 */
package com.elvovia.sodacard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.elvovia.TestSupport;
import com.elvovia.sodacard.Member;
import com.soda.mobile.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StoreListTest {

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    @Test
    public void theBrandsStoresOpenInTheMapAndTheDialer() {
        Member.signIn("fb-stores-1", 101);
        BrandDetailActivityV2 page = BrandDetailTest.myBrandPage("Harbour Noodle Bar");
        page.findViewById(R.id.tr_address).performClick();
        StoreListActivity stores = TestSupport.opened(page, StoreListActivity.class);

        RecyclerView rows = stores.findViewById(R.id.rv_brand);
        // Harbour Noodle Bar is expected to list two stores when the list is opened from its
        // address row.
        assertEquals(2, rows.getAdapter().getItemCount());
        View central = Member.row(rows, "12 Queen's Road Central");
        central.findViewById(R.id.tr_store_location).performClick();
        // Tapping the location first shows an alert, and only its positive button leads on. Idling
        // the main looper lets queued work run before the started intent is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent map = shadowOf(stores).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The geo URI begins with the store's latitude and longitude, then a query on its name;
        // startsWith leaves the rest of the query unchecked.
        assertTrue(map.getDataString().startsWith("geo:22.2819,114.1581?q=Central"));

        central.findViewById(R.id.tr_store_contact).performClick();
        Intent dial = shadowOf(stores).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Dialing needs no confirmation step, and the number keeps its country prefix.
        assertEquals("tel:+85221230001", dial.getDataString());
    }

    @Test
    public void reservingOpensThePartnerSiteOfTheStoreThatTakesBookings() {
        Member.signIn("fb-stores-2", 101);
        BrandDetailActivityV2 page = BrandDetailTest.myBrandPage("Harbour Noodle Bar");
        page.findViewById(R.id.inc_reservation).performClick();
        StoreListActivity stores = TestSupport.opened(page, StoreListActivity.class);

        RecyclerView rows = stores.findViewById(R.id.rv_brand);
        // Opened from the reservation row, the list holds a single store, against two from the
        // address row.
        assertEquals(1, rows.getAdapter().getItemCount());
        rows.getChildAt(0).performClick();
        Intent web = TestSupport.started(stores, WebviewActivity.class);
        assertEquals("https://chope.example/harbour-mongkok", web.getStringExtra(WebviewActivity.URL_KEY));
    }

    /** The store list that the feedback row of the brand page's earn dialog opens. */
    private static StoreListActivity feedback(String brand) {
        BrandDetailActivityV2 page = BrandDetailTest.myBrandPage(brand);
        page.findViewById(R.id.inc_earn).performClick();
        // The earn dialog is a DialogFragment tagged dialog; idling lets the fragment transaction
        // run before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment earn = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("dialog");
        // The feedback row lives in the dialog's own window, so it is found through getDialog
        // rather than the page's views.
        earn.getDialog().findViewById(R.id.inc_feedback).performClick();
        return TestSupport.opened(page, StoreListActivity.class);
    }

    @Test
    public void feedbackOpensTheBrandsSurveyForTheChosenStore() {
        Member.signIn("fb-stores-3", 102, 103);
        StoreListActivity stores = feedback("Sunny Side Cafe");

        Member.row(stores.findViewById(R.id.rv_brand), "20 Canton Road").performClick();
        Intent survey = TestSupport.started(stores, SurveyWebviewActivity.class);
        // The survey link carries store id 204 and the store's name, with spaces encoded as %20,
        // as query parameters.
        assertEquals("https://survey.example/sunnyside?store=204&store_name=Sunny%20Side%20Tsim%20Sha%20Tsui",
                survey.getStringExtra("notification.url.link"));
        // Opening the survey screen with that intent must load exactly the same link in its
        // WebView.
        SurveyWebviewActivity web = Robolectric.buildActivity(SurveyWebviewActivity.class, survey).setup().get();
        assertEquals(survey.getStringExtra("notification.url.link"),
                shadowOf((WebView) web.findViewById(R.id.wv_survey)).getLastLoadedUrl());

        // a brand without a survey gives notice instead
        StoreListActivity none = feedback("Green Bowl");
        ((RecyclerView) none.findViewById(R.id.rv_brand)).getChildAt(0).performClick();
        // The alert's message must equal the no_survey string formatted with the brand name.
        assertEquals(none.getString(R.string.no_survey, "Green Bowl"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
