package com.elvovia.sodacard.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elvovia.TestSupport;
import com.elvovia.sodacard.Member;
import com.elvovia.sodacard.activity.NavDrawerActivity;
import com.elvovia.sodacard.activity.RewardDetailActivity;
import com.soda.mobile.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InboxFragmentTest {

    @Before
    public void setUp() {
        TestSupport.backend();
        Member.signIn().points(101, "st-301", 0);
    }

    public static RecyclerView messages(android.app.Activity host) {
        final RecyclerView rows = (RecyclerView) host.findViewById(R.id.rv_history);
        TestSupport.waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null);
        return rows;
    }

    @Test
    public void theInboxListsMessagesAndAMessagesLinkOpensItsOffer() {
        RecyclerView rows = messages(Member.section(NavDrawerActivity.MenuData.INBOX));
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Harbour Noodle Bar (Offers)", ((TextView) row.findViewById(R.id.tv_inbox_brand)).getText().toString());
        assertEquals("Your welcome gift is waiting: Free Spring Rolls", ((TextView) row.findViewById(R.id.tv_inbox_desc)).getText().toString());

        row.performClick();
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RewardDetailActivity.class.getName(), link.getComponent().getClassName());
        final RewardDetailActivity offer = Robolectric.buildActivity(RewardDetailActivity.class, link).setup().get();
        TestSupport.waitFor(() -> offer.findViewById(R.id.ll_rewards_button).getVisibility() == View.VISIBLE);
        assertEquals("Free Spring Rolls", ((TextView) offer.findViewById(R.id.tv_rewards_title)).getText().toString());
    }
}
