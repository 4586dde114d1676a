/*
 * Checks NavDrawerActivity's history section after a signed-in member collects points and then
 * redeems a reward through the test backend. The newest entry, the redeem, must come first.
 */
package com.elvovia.sodacard.fragment;

import static com.elvovia.sodacard.Member.text;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvovia.TestSupport;
import com.elvovia.sodacard.Member;
import com.elvovia.sodacard.activity.NavDrawerActivity;
import com.soda.mobile.android.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    @Test
    public void theHistoryListsWhatTheMemberDidLatestFirst() {
        // Member's chained calls record points at brand 101 and then a redeem of reward 1102 at
        // store 202. The returned JSON holds the redemption code that the first row must show.
        JSONObject redeemed = Member.signIn().points(101, "st-301", 2).act("type", "redeem", "rewardId", 1102, "storeId", 202);
        NavDrawerActivity home = Member.section(NavDrawerActivity.MenuData.HISTORY);
        final RecyclerView rows = (RecyclerView) home.findViewById(R.id.rv_history);
        // Also waits for position 2 to be bound, because findViewHolderForAdapterPosition returns
        // null for rows that are not yet laid out.
        TestSupport.waitFor(() -> rows.getAdapter().getItemCount() == 5 && rows.findViewHolderForAdapterPosition(2) != null);

        View redeem = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Harbour Noodle Bar", text(redeem, R.id.tv_history_item_title));
        assertEquals("Redeemed(20points) - Free Milk Tea", text(redeem, R.id.tv_history_item_type));
        // The code line joins the code from the redeem response and the store's address with a
        // newline.
        assertEquals("Redeemed No. " + redeemed.optJSONObject("data").optString("code") + "\n88 Nathan Road",
                text(redeem, R.id.tv_history_item_redeem_code));
        // Position 1 is the check-in entry, which is older than the redeem at position 0.
        assertEquals("Check-in +10 points", text(rows.findViewHolderForAdapterPosition(1).itemView, R.id.tv_history_item_type));
        assertEquals(home.getString(R.string.title_history), home.getSupportActionBar().getTitle());
    }
}
