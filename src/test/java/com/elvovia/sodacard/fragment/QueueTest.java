/*
 * Tests the queue flow: taking a ticket from a store list, the ticket screen's status changes,
 * cancelling a ticket, and the my-queue list. take posts a ticket straight to the backend. open
 * builds QueuingActivity from that ticket through QueuingActivity.start on a bare Activity, so
 * most tests skip the taking screens. view idles the main looper and then returns the view of the
 * fragment with the given tag. Expected values are read back from the backend with Member.get and
 * compared with what the screen shows.
 */
package com.elvovia.sodacard.fragment;

import static com.elvovia.sodacard.Member.row;
import static com.elvovia.sodacard.Member.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvovia.TestSupport;
import com.elvovia.base.data.Data;
import com.elvovia.data.Brand;
import com.elvovia.data.Ticket;
import com.elvovia.sodacard.activity.NavDrawerActivity;
import com.elvovia.sodacard.activity.QueuingActivity;
import com.elvovia.sodacard.activity.StoreListActivity;
import com.elvovia.sodacard.Member;
import com.soda.mobile.android.R;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QueueTest {

    @Before
    public void setUp() {
        TestSupport.backend();
        Member.signIn();
    }

    @Test
    public void aTicketForTwoShowsItsNumberAndThePeopleAhead() throws Exception {
        // Fetches brand 101 and converts its data object with Data.transform, so it can travel as
        // the intent's brand extra.
        Brand brand = Data.transform(Brand.class, (JSONObject) Member.get("/api/v1/reward/brand/101.json").opt("data"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreListActivity.class)
                .putExtra("brand", brand).putExtra("fromQueue", true);
        StoreListActivity list = Robolectric.buildActivity(StoreListActivity.class, intent).setup().get();
        row(list.findViewById(R.id.rv_brand), 0).performClick();

        QueuingActivity queuing = TestSupport.opened(list, QueuingActivity.class);
        View take = view(queuing, "takeTicketFragment");
        // The take screen's list loads asynchronously, so the test waits for it before tapping.
        TestSupport.waitFor(() -> ((RecyclerView) take.findViewById(R.id.rv_queue)).getAdapter().getItemCount() > 0);
        // One tap on plus brings the seat count to two, which the backend record must match below.
        take.findViewById(R.id.btn_plus).performClick();
        take.findViewById(R.id.ll_take_ticket).performClick();
        // Taking a ticket asks for confirmation in a dialog, and its positive button sends the
        // request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once the ticket exists, the screen shows the fragment tagged ticketFragment.
        TestSupport.waitFor(() -> queuing.getSupportFragmentManager().findFragmentByTag("ticketFragment") != null);
        View ticket = view(queuing, "ticketFragment");
        TestSupport.waitFor(() -> ticket.findViewById(R.id.inc_queue).getVisibility() == View.VISIBLE);

        // The backend's first listed ticket for this member gives the number and queue position to
        // compare against.
        JSONObject mine = ((JSONArray) Member.get("/api/v1/queue/ticket.json").opt("data")).getJSONObject(0);
        assertEquals(2, mine.getLong("seat"));
        assertEquals(mine.getString("number"), text(ticket, R.id.tv_ticket_number));
        // People ahead is the ticket's seq minus the queue's current number, and the screen shows
        // at least one. For example, seq 7 with current 5 gives 2, and seq 5 with current 5 gives
        // 1.
        long ahead = mine.getLong("seq") - mine.getJSONObject("meta").getLong("queueCurrent");
        assertEquals(String.valueOf(Math.max(1, ahead)), text(ticket, R.id.tv_next_number));
    }

    @Test
    public void theTicketScreenShowsWhenTheNumberIsCalled() throws Exception {
        // Store 203, with five seats.
        QueuingActivity queuing = open(take(203, 5));
        View ticket = view(queuing, "ticketFragment");
        String waiting = RuntimeEnvironment.getApplication().getString(R.string.your_number);
        assertEquals(waiting, text(ticket, R.id.tv_ticket_status));

        // The real sleep lets wall-clock time pass, and idling the looper for 15 seconds runs
        // whatever the screen scheduled in that time. Only after both may the status read as
        // called.
        Thread.sleep(3200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        String called = RuntimeEnvironment.getApplication().getString(R.string.your_number_is_called);
        TestSupport.waitFor(() -> called.equals(text(ticket, R.id.tv_ticket_status)));
    }

    @Test
    public void cancellingTheTicketLeavesTheQueue() throws Exception {
        QueuingActivity queuing = open(take(201, 1));
        view(queuing, "ticketFragment").findViewById(R.id.cancel).performClick();
        // Cancelling must finish the queue screen.
        TestSupport.waitFor(queuing::isFinishing);

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cancel_ticket), ShadowToast.getTextOfLatestToast());
        // Afterwards the backend lists no tickets for this member.
        assertEquals(0, ((JSONArray) Member.get("/api/v1/queue/ticket.json").opt("data")).length());
    }

    @Test
    public void myTicketsListTheTicketAndOpenIt() throws Exception {
        JSONObject ticket = take(201, 2);
        NavDrawerActivity nav = Robolectric.buildActivity(NavDrawerActivity.class).setup().get();
        // showFragment switches the drawer content straight to MYQUEUE, and idling runs that
        // transaction.
        nav.showFragment(NavDrawerActivity.MenuData.MYQUEUE);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = nav.findViewById(R.id.recycler);
        TestSupport.waitFor(() -> rv.getAdapter().getItemCount() > 0);
        View row = row(rv, 0);
        // The row names the restaurant with its store in brackets.
        assertEquals("Harbour Noodle Bar (Central MTR exit D1)", text(row, R.id.tv_queue_restaurant));
        assertEquals(ticket.getString("number"), text(row, R.id.tv_queue_current));

        row.performClick();
        Intent open = TestSupport.started(nav, QueuingActivity.class);
        // The opened queue screen receives store 201 through INTENT_STORE_ID.
        assertEquals(201, open.getLongExtra(QueuingActivity.INTENT_STORE_ID, 0));
    }

    /** A ticket taken at the backend, as TakeTicketFragment takes it. */
    private static JSONObject take(long storeId, int seats) {
        // Returns only the response's data object; optJSONObject gives null if the response has
        // none.
        return Member.post("/api/v1/queue/ticket.json", "storeId", storeId, "seats", seats).optJSONObject("data");
    }

    /** The queue screen for a ticket, opened as the ticket list opens it. */
    private static QueuingActivity open(JSONObject json) {
        Ticket t = Data.transform(Ticket.class, json);
        // A created bare Activity is enough to start from, and TestSupport.opened then yields the
        // QueuingActivity it started.
        Activity from = Robolectric.buildActivity(Activity.class).create().get();
        QueuingActivity.start(from, t.getStore(), t.getStore().getId(), t);
        return TestSupport.opened(from, QueuingActivity.class);
    }

    static View view(FragmentActivity act, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        // Callers must already have reached a state where a fragment with this tag exists, since a
        // missing tag leaves f null.
        Fragment f = act.getSupportFragmentManager().findFragmentByTag(tag);
        return f.getView();
    }
}
