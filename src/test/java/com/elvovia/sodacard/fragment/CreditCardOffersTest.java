/*
 * Exercises CreditCardActivity's restaurant offer list against the test backend. setUp loads
 * startup data before the activity is built, then waits for the restaurant list to fill. One test
 * opens the card pane and then the district pane from the filter bars, picks a row in each, and
 * checks the list and the bar labels. The other clicks a restaurant and builds a second
 * CreditCardActivity from the started intent to check its rewards page. Both rely on the offers
 * field set in setUp, and on InfoPagesTest.clickRow to click a row and drain the main looper.
 */
package com.elvovia.sodacard.fragment;

import static com.elvovia.sodacard.Member.row;
import static com.elvovia.sodacard.Member.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.elvovia.TestSupport;
import com.elvovia.data.Brand;
import com.elvovia.sodacard.activity.CreditCardActivity;
import com.soda.mobile.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreditCardOffersTest {

    /**
     * The activity under test, built again before every test; views are always looked up fresh
     * from it instead of being kept.
     */
    private CreditCardActivity offers;

    @Before
    public void setUp() {
        // Called before anything else so the startup data and the activity's first requests have
        // the test backend to read from.
        TestSupport.backend();
        // the startup data (card filters and tags) is there before the page opens, as after the launch
        TestSupport.startupData();
        offers = Robolectric.buildActivity(CreditCardActivity.class).setup().get();
        // The list fills after setup returns, so the test waits for at least one row before any
        // assertion counts rows.
        TestSupport.waitFor(() -> restaurants().getAdapter().getItemCount() > 0);
    }

    /**
     * Looks the view up on each call. The restaurant list uses the rv_history id, which the
     * history and inbox screens also use for their lists.
     */
    private RecyclerView restaurants() {
        return (RecyclerView) offers.findViewById(R.id.rv_history);
    }

    @Test
    public void restaurantsOfTheCardGroupAreFilteredByTheChosenCardAndDistrict() {
        // With no card or district chosen yet, the group's list holds two restaurants.
        assertEquals(2, restaurants().getAdapter().getItemCount());

        // Clicking the card bar opens the filter pane. Idling the main looper lets its fragment
        // transaction run before the pane's list is looked up.
        offers.findViewById(R.id.rv_credit_bank).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both the card pane and the district pane show their rows in rv_detail_rewards, so the
        // view is looked up again after each pane opens.
        RecyclerView cards = (RecyclerView) offers.findViewById(R.id.rv_detail_rewards);
        assertEquals("Mastercard", text(row(cards, 2), R.id.tv_credit_card_name));
        // Choosing Mastercard, the third row at index 2, reloads the list. The wait ends when it
        // has gone from two restaurants to one.
        InfoPagesTest.clickRow(cards, 2);
        TestSupport.waitFor(() -> restaurants().getAdapter().getItemCount() == 1);
        assertEquals("Mastercard", text(offers, R.id.tv_credit_bank));
        assertEquals("Harbour Noodle Bar", text(row(restaurants(), 0), R.id.tv_credit_resto_name));
        // its cards' logos: Visa and Mastercard
        assertEquals(2, ((ViewGroup) row(restaurants(), 0).findViewById(R.id.fl_credit)).getChildCount());

        offers.findViewById(R.id.rv_credit_region).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView districts = (RecyclerView) offers.findViewById(R.id.rv_detail_rewards);
        // All, Nearby, then each area's header and its districts
        assertEquals("Wan Chai", text(row(districts, 4), R.id.tv_credit_card_name));
        // Picking a district must copy its name into the region bar and remove the pane, as the
        // next two checks show.
        InfoPagesTest.clickRow(districts, 4);
        assertEquals("Wan Chai", text(offers, R.id.tv_credit_region));
        // A null lookup for the "filter" tag shows that the pane's fragment was removed after the
        // pick.
        assertNull("the pane closes", offers.getSupportFragmentManager().findFragmentByTag("filter"));
    }

    @Test
    public void aRestaurantOpensItsCardRewards() {
        InfoPagesTest.clickRow(restaurants(), 0);
        // The click starts a new activity instead of changing this screen, and the intent carries
        // the restaurant as a serialized Brand.
        Intent detail = shadowOf(offers).getNextStartedActivity();
        Brand brand = (Brand) detail.getSerializableExtra("restaurant");
        // The started intent is used to build a second CreditCardActivity; given a restaurant
        // extra, the same class shows that restaurant's rewards.
        CreditCardActivity rewards = Robolectric.buildActivity(CreditCardActivity.class, detail).setup().get();

        assertEquals(brand.getName(), rewards.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) rewards.findViewById(R.id.rv_detail_rewards);
        // Expected values come from the Brand in the extra: each reward is one row, and row 0
        // pairs the first reward's name with the first credit card name.
        assertEquals(brand.getRewards().size(), list.getAdapter().getItemCount());
        assertEquals(brand.getRewards().get(0).getName(), text(row(list, 0), R.id.tv_credit_card_reward_desc));
        assertEquals(brand.getCreditcards().get(0), text(row(list, 0), R.id.tv_credit_card_name));
    }
}
