/*
 * Hosts the queue flow for one store in a single frame. It shows a take-ticket page, or, once a
 * ticket exists, that ticket's page. The store id, an optional Store and an optional Ticket arrive
 * as intent extras through the start methods. Public methods fetch queue data for the store,
 * switch to the ticket page once a ticket is taken, and toggle a loader.
 */
package com.elvovia.sodacard.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.elvovia.data.Store;
import com.elvovia.data.Ticket;
import com.elvovia.sodacard.BaseActivity;
import com.elvovia.sodacard.fragment.TakeTicketFragment;
import com.elvovia.sodacard.fragment.TicketFragment;
import com.elvovia.util.PrefUtility;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class QueuingActivity extends BaseActivity {

    /**
     * Public, and also reused by ajaxQueue as the preference key for the last queued store id.
     */
    public static final String INTENT_STORE_ID = "intent.store.id";
    private static final String INTENT_STORE = "intent.store";
    private static final String INTENT_TICKET = "intent.ticket";

    private long storeId;
    private Store store;
    private Ticket ticket;

    @Override
    protected int getLayout() {
        return R.layout.activity_queuing;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // -1 marks a launch without a store id; ajaxQueue would then send -1.
        storeId = getLong(INTENT_STORE_ID, -1l);
        store = (Store) getIntent().getSerializableExtra(INTENT_STORE);
        // Present only when a start method was given a non-null ticket; null here leads to the
        // take-ticket page.
        ticket = get(Ticket.class, INTENT_TICKET);
        initToolbar();
        initView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void initToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        String storeName = "";
        // The Store extra is set only by the four-argument start, so other launches get an empty
        // title.
        if (store != null) {
            storeName = store.getName();
        }
        getSupportActionBar().setTitle(storeName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initView() {
        if (ticket == null) {
            showTakeTicketFragment();
        } else {
            showTicketFragment();
        }
    }

    /**
     * replace swaps out whichever page is in the frame, so only one of the two pages is shown at a
     * time.
     */
    private void showTakeTicketFragment() {
        TakeTicketFragment takeTicketFragment = TakeTicketFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, takeTicketFragment, "takeTicketFragment").commit();
    }

    private void showTicketFragment() {
        TicketFragment ticketFragment = TicketFragment.newInstance(ticket);
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, ticketFragment, "ticketFragment").commit();
    }

    public long getStoreId() {
        return storeId;
    }

    /**
     * Saves the store id to preferences, then fetches the queue with AQuery. AQuery reports the
     * result by calling the named method on the callback object.
     */
    public void ajaxQueue(Object callback, String method) {
        String url = SECURE + "/api/v1/queue/queue.json";
        Map<String, Object> params = new HashMap<>();
        params.put("storeId", storeId);
        AQUtility.debug("store id", Long.valueOf(storeId));
        PrefUtility.put(INTENT_STORE_ID, Long.valueOf(storeId));
        aq.get(url, params, JSONObject.class, callback, method);
    }

    /**
     * Keeps the new ticket so TicketFragment is built for it, then swaps the page.
     */
    public void notifyTicketTaken(Ticket ticket) {
        this.ticket = ticket;
        showTicketFragment();
    }

    /**
     * Starts without a ticket, which opens the take-ticket page.
     */
    public static void start(Context context, long storeId) {
        start(context, storeId, null);
    }

    public static void start(Context context, long storeId, Ticket ticket) {
        Intent intent = new Intent(context, QueuingActivity.class);
        intent.putExtra(INTENT_STORE_ID, storeId);
        if (ticket != null) {
            intent.putExtra(INTENT_TICKET, ticket);
        }

        context.startActivity(intent);
    }

    public static void start(Context context, Store store, long storeId, Ticket ticket) {
        Intent intent = new Intent(context, QueuingActivity.class);
        intent.putExtra(INTENT_STORE_ID, storeId);
        intent.putExtra(INTENT_STORE, store);
        if (ticket != null) {
            intent.putExtra(INTENT_TICKET, ticket);
        }

        context.startActivity(intent);
    }

    public void showRefreshLoader(boolean visible) {
        if (visible) {
            aq.id(R.id.pb_loader).visible();
        } else {
            aq.id(R.id.pb_loader).gone();
        }

    }
}
