/*
 * Lists the user's queue tickets and keeps them up to date. init sets the toolbar title through
 * the host activity, attaches QueueAdapter and hooks pull-to-refresh. ajaxQueue then fetches the
 * tickets on resume, on a pull, in refreshClicked and in refreshUI, with getUIRefreshInterval
 * returning 15000. queueCb, reached by name through AQuery, fills the adapter and switches the
 * screen between the list, an empty view and a no-connection view. Tapping a row opens
 * QueuingActivity for that ticket's store.
 */
package com.elvovia.sodacard.fragment;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

import com.elvovia.base.data.Data;
import com.elvovia.data.Ticket;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.activity.QueuingActivity;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.sodacard.interfaces.EnumObjects;
import com.elvovia.sodacard.interfaces.ToolbarChangeListener;
import com.elvovia.ui.DataRecyclerViewAdapter;
import com.elvovia.util.SpacesItemDecoration;
import com.elvovia.util.ViewUtil;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyTicketListFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private QueueAdapter adapter;
    /**
     * Set in onAttach, so it is ready before init calls it.
     */
    private ToolbarChangeListener toolbarCalllBack;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement ToolbarChangeListener; otherwise attaching fails with a
            // message naming the activity.
            toolbarCalllBack = (ToolbarChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ToolbarChangeListener");
        }
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_user_queue_list;
    }

    @Override
    protected void init() {
        toolbarCalllBack.changeTitle(getResources().getString(R.string.title_my_queuing));
        recyclerView = (RecyclerView) aq.id(R.id.recycler).getView();
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.offse_5dp)));
        adapter = new QueueAdapter();
        recyclerView.setAdapter(adapter);
        aq.id(R.id.swipe).pulled(this, "pulled");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the screen fetches again with the spinner shown.
        ajaxQueue(true);
    }

    public void refreshClicked(View v) {
        AQUtility.debug("Refreshed clicked");
        ajaxQueue(true);
    }

    private void loading(final boolean aBoolean) {
        // Posted to the swipe view, so the refreshing state is set from that view's message queue
        // rather than inline.
        aq.id(R.id.swipe).getView().post(new Runnable() {
            @Override
            public void run() {
                aq.id(R.id.swipe).refreshing(aBoolean);
            }
        });

    }


    /**
     * Called by name through the pulled binding in init.
     */
    public void pulled() {
        AQUtility.debug("pulled");
        ajaxQueue(true);
    }

    public void queueClicked(View v) {

        AQUtility.debug("queue clicked");
        Ticket t = (Ticket) v.getTag();
        // A row bound without a ticket tag shows a toast instead.
        if (t != null) {
            QueuingActivity.start(act, t.getStore(), t.getStore().getId(), t);
        } else {
            act.showToast(R.string.you_are_not_being_in_a_queue);
        }
    }

    /**
     * Keeps the last three digits of the sequence: seq 1234 gives 234.
     */
    private long waiting(Ticket t) {
        return t.getSeq() % 1000;
    }


    private void ajaxQueue(boolean refreshing) {
        loading(refreshing);
        // Asks for group 1000's tickets with their brand, store and member fields, with the locale
        // added. auth(ah) is applied before the request, and queueCb receives the result by name.
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/queue/ticket.json?fields=brand,store,member&groupId=1000");
        aq.auth(ah).ajax(url, JSONObject.class, this, "queueCb");
    }


    public void queueCb(String url, JSONObject json, AjaxStatus status) {
        AQUtility.debug("queue cb", json);
        // The spinner stops whatever the outcome.
        loading(false);

        // A null body means the request failed, so the no-connection view is shown and the status
        // error appears as a toast.
        if (json != null) {
            List queueList = Data.transform(Ticket.class, json.optJSONArray("data"));
            // An empty list leaves the adapter's earlier rows in place, hidden behind the no-data
            // view.
            if (queueList.size() > 0) {

                adapter.setData(queueList);
                viewStatus(EnumObjects.DataStatusMode.HAS_DATA, aq.id(R.id.view_data).getView());
            } else {
                viewStatus(EnumObjects.DataStatusMode.NO_DATA, aq.id(R.id.view_data).getView());
            }
        } else {
            viewStatus(EnumObjects.DataStatusMode.NO_INTERNET, aq.id(R.id.view_data).getView());
            act.showToast(status.getError());
        }


    }

    /**
     * Builds ten blank tickets.
     */
    private List<Ticket> getData() {
        List<Ticket> result = new ArrayList<Ticket>();
        for (int i = 0; i < 10; i++) {
            Ticket t = new Ticket();
            result.add(t);
        }
        return result;
    }


    /**
     * Starts with the empty view visible and the list hidden; only HAS_DATA hides the empty view
     * and shows ll_queue again.
     */
    protected void viewStatus(EnumObjects.DataStatusMode type, View emptyView) {

        emptyView.setVisibility(View.VISIBLE);
        aq.id(R.id.ll_queue).gone();
        switch (type) {
            case NO_DATA:
                ViewUtil.emptyViewChangeToNoData(emptyView);
                break;
            case NO_INTERNET:
                ViewUtil.emtpyViewChangeToNoConnection(emptyView);
                break;
            case HAS_DATA:
                ViewUtil.emptyViewGone(emptyView);
                aq.id(R.id.ll_queue).visible();
                break;
        }
    }

    @Override
    protected void refreshUI() {

        // Periodic refreshes fetch without turning the spinner on.
        ajaxQueue(false);
    }

    @Override
    protected int getUIRefreshInterval() {
        return 15000;
    }

    private class QueueAdapter extends DataRecyclerViewAdapter<Ticket> {
        /**
         * The row's default people-count size, read from the layout in initView. It is restored
         * when a row shows "1" or "--", since recycled rows may keep the larger size.
         */
        private float peopleTextSize;

        @Override
        protected void initView(View layout) {
            AQUtility.debug("init store");
            aq2.recycle(layout).clicked(MyTicketListFragment.this, "queueClicked");
            peopleTextSize = aq2.id(R.id.tv_queue_people).getTextView().getTextSize();
        }

        @Override
        protected void drawView(View layout, final int position) {
            Ticket ticket = get(position);
            aq2.recycle(layout).tag(ticket);
            String merchantTitle = ticket.getBrand().getName();
            try {
                // A missing store or location is swallowed, leaving the plain brand name; a
                // non-empty hint appends " (hint)".
                if (ticket.getStore().getLocation().getHint() != null && !ticket.getStore().getLocation().getHint().isEmpty())
                    merchantTitle += " (" + ticket.getStore().getLocation().getHint() + ")";
            } catch (Exception e) {
            }
            aq2.id(R.id.tv_queue_restaurant).text(merchantTitle);

            aq2.id(R.id.tv_queue_current).text(ticket.getNumber());
            if (ticket.getMeta() != null) {
                // People ahead are the ticket's sequence minus the queue's current number: seq 105
                // with current 101 shows 4 in the larger text_size_4, while 1, 0 or a negative
                // result shows "1".
                long count = ticket.getSeq() - ticket.getMeta().getQueueCurrent();
                if (count > 1) {
                    aq2.id(R.id.tv_queue_people).text(count + "").getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_4));
                } else {
                    aq2.id(R.id.tv_queue_people).text("1").getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, peopleTextSize);
                }
            } else {
                aq2.id(R.id.tv_queue_people).text("--").getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, peopleTextSize);
            }
            // cycle the ticket colour every four rows
            float remain = (position + 1) / 4F;
            // Taking remain modulo its whole part leaves only the fraction. Position 4 gives 1.25
            // % 1 = 0.25 (blue1) and position 7 gives 2.0 % 2 = 0 (red1). For positions 0 to 2
            // whole is 0, so the quotient is already the fraction. Quarters are exact in float, so
            // the equality tests below match.
            int whole = (int) remain;
            if (whole != 0) remain = remain % whole;
            AQUtility.debug("Remainder", remain);
            if (remain == 0) {
                aq2.id(R.id.iv_ticket).image(R.drawable.ticket_red1_ic);
                aq2.id(R.id.tv_queue_current).background(R.drawable.ticket_red1);
            } else if (remain == 0.25) {

                aq2.id(R.id.iv_ticket).image(R.drawable.ticket_blue1_ic);
                aq2.id(R.id.tv_queue_current).background(R.drawable.ticket_blue1);
            } else if (remain == 0.5) {

                aq2.id(R.id.iv_ticket).image(R.drawable.ticket_blue2_ic);
                aq2.id(R.id.tv_queue_current).background(R.drawable.ticket_blue2);
            } else if (remain == 0.75) {

                aq2.id(R.id.iv_ticket).image(R.drawable.ticket_green1_ic);
                aq2.id(R.id.tv_queue_current).background(R.drawable.ticket_green1);
            }

        }

        @Override
        protected int getItemLayout() {
            return R.layout.list_item_user_queue;
        }
    }
}
