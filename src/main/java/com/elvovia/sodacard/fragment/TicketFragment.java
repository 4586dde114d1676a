/*
 * Shows a ticket the user already holds and lets them cancel it. The ticket arrives in the
 * fragment arguments; init draws it and asks QueuingActivity for the queues, and each reply swaps
 * in fresh copies of the queue and ticket matched by id and redraws them. refreshUI keeps polling
 * until the ticket has been seen in the calling state. Cancelling sends a PUT and, on success,
 * clears the ticket saved under TakeTicketFragment.TICKET_STORE and closes the activity.
 */
package com.elvovia.sodacard.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvovia.base.data.Data;
import com.elvovia.data.Queue;
import com.elvovia.data.Ticket;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.activity.BrandDetailActivityV2;
import com.elvovia.sodacard.activity.QueuingActivity;
import com.elvovia.sodacard.activity.StoreListActivity;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.ui.DataRecyclerViewAdapter;
import com.elvovia.util.PrefUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketFragment extends BaseFragment {
    private Queue queue;
    private Ticket ticket;
    private RecyclerView recyclerView;
    /**
     * Set to true once the ticket is drawn with status calling and never reset here, which stops
     * refreshUI for the rest of this fragment's life.
     */
    private boolean callingStatus = false;

    private final static String KEY_TICKET = "key.ticket";

    /**
     * The ticket is stored as a Serializable under KEY_TICKET in the arguments.
     */
    public static TicketFragment newInstance(Ticket ticket){
        Bundle args = new Bundle();
        args.putSerializable(KEY_TICKET,ticket);
        TicketFragment fragment = new TicketFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private QueuingActivity getQueuingActivity(){
        return (QueuingActivity)act;
    }

    @Override
    protected void init(Bundle savedInstance) {
        super.init(savedInstance);
        // Reads KEY_TICKET from the bundle passed to init; without a ticket a toast is shown and
        // setup stops before any listener or request is made.
        ticket = (Ticket)savedInstance.getSerializable(KEY_TICKET);
        if(ticket == null){
            act.showToast("Internal Error");
            return;
        }

        aq.id(R.id.cancel).clicked(this,"cancelClicked");
        StoreListActivity.endActivity();
        BrandDetailActivityV2.endActivity();
        initView();

        // The callback is looked up by name, so ajaxQueueCb must stay public with this signature.
        getQueuingActivity().ajaxQueue(this, "ajaxQueueCb");
    }

    public void cancelClicked(View view) {
        ajaxCancelTicket();

    }

    /**
     * Needs queue to be set; ajaxQueueCb assigns it just before calling this.
     */
    private void updateQueueUI(){
        aq.id(R.id.tv_queue_people).text(queue.getSeats());
        aq.id(R.id.tv_queue_no).text(currentQueueNum(queue));
        // People ahead are the ticket's seq minus the queue counter: seq 42 with current 38 shows
        // 4, while any gap below 2, including 0 or a negative value, shows 1.
        long aheadOfYou = ticket.getSeq() - queue.getCurrent();
        if(aheadOfYou>1){
            aq.id(R.id.tv_next_number).text(aheadOfYou+"");
        } else {
            aq.id(R.id.tv_next_number).text("1");
        }

        aq.id(R.id.inc_queue).visible();
    }

    private int calculateWaitingCount(Queue queue){
        int count = 0;
        if(queue!=null){
            List<Ticket> tickets = queue.getTickets();
            if(tickets!=null && tickets.size()>0){
                for(Ticket ticket : tickets){
                    if("waiting".equals(ticket.getStatus())){
                        count++;
                    }
                }
            }
        }
        return count;
    }


    /**
     * Counter modulo range after the prefix, as in TakeTicketFragment; a zero range would throw
     * ArithmeticException.
     */
    private String currentQueueNum(Queue queue){
        long current = queue.getCurrent()%queue.getRange();
        String num = queue.getPrefix()+current;
        AQUtility.debug("current queue",num);
        return num;
    }

    private void initView() {
        aq.id(R.id.tv_seat).text(ticket.getSeat() +" "+getString(R.string.people));
        aq.id(R.id.tv_ticket_number).text(ticket.getNumber());
        SeatAdapter seatAdapter = new SeatAdapter();
        recyclerView = (RecyclerView) aq.id(R.id.rv_queue_ticket).getView();
        recyclerView.setLayoutManager(new LinearLayoutManager(act, LinearLayoutManager.HORIZONTAL,false));
        // One empty entry, so the horizontal list draws a single list_item_num_of_person row.
        List<String> data = new ArrayList<String>();
        data.add("");

        recyclerView.setAdapter(seatAdapter);
        seatAdapter.setData(data);

        // A called ticket gets the highlighted look and sets callingStatus; every other status
        // gets the plain look, and this runs again whenever ajaxQueueCb finds the ticket.
        if("calling".equals(ticket.getStatus())){
            aq.id(R.id.iv_status_check).visible();
            aq.id(R.id.tv_ticket_status).text(R.string.your_number_is_called).textColorId(android.R.color.white);
            aq.id(R.id.tv_ticket_number).textColorId(android.R.color.white);
            aq.id(R.id.tv_ticket_instruction).visible();
            aq.id(R.id.rv_current).backgroundColorId(R.color.app_color1);
            callingStatus = true;
        } else {
            aq.id(R.id.iv_status_check).gone();
            aq.id(R.id.tv_ticket_status).text(R.string.your_number).textColorId(R.color.app_text_color_1);
            aq.id(R.id.tv_ticket_number).textColorId(android.R.color.black);
            aq.id(R.id.tv_ticket_instruction).gone();
            aq.id(R.id.rv_current).backgroundColorId(android.R.color.white);
        }
    }

    /**
     * Each queue whose id equals the ticket's queueId refreshes the queue panel, and a ticket with
     * the same id in any queue replaces the held ticket and redraws it, which is how a change to
     * calling appears.
     */
    public void ajaxQueueCb(String url,JSONObject jo,AjaxStatus status){
        AQUtility.debug("ajax queue cb",jo);
        getQueuingActivity().showRefreshLoader(false);
        if(jo!=null){
            JSONArray data = jo.optJSONArray("data");
            List<Queue> queues = Data.transform(Queue.class,data);
            for(Queue q : queues){
                if(q.getId().equals(ticket.getQueueId())){
                    queue = q;
                    updateQueueUI();
                }
                for(Ticket t : q.getTickets()){
                    if(t.getId().equals(ticket.getId())){
                        ticket = t;
                        initView();
                    }
                }
            }
        } else {
            act.showToast(status.getError());
        }
    }



    public class SeatAdapter extends DataRecyclerViewAdapter<String> {

        @Override
        protected void initView(View v) {
            aq2.recycle(v);
        }

        @Override
        protected void drawView(View v,int position){
            String type = get(position);
            aq2.recycle(v).tag(type);
        }

        @Override
        protected int getItemLayout() {
            return R.layout.list_item_num_of_person;
        }


    }

    /**
     * On success the saved ticket is cleared with a null Serializable and the stored store id is
     * reset to 0 before the activity closes.
     */
    public void cancelCb(String url,JSONObject jo,AjaxStatus status){
        AQUtility.debug("cancel cb",jo);
        if(jo!=null){
            PrefUtility.put(TakeTicketFragment.TICKET_STORE, (Serializable) null);
            PrefUtility.put("intent.store.id",0);
            act.showToast(R.string.cancel_ticket);
            act.finish();

        } else {
            act.showToast(status.getError());
        }
    }

    private void ajaxCancelTicket() {
        // PUTs action=cancel to the ticket's own URL through the auth handler; cancelCb handles
        // the reply.
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/queue/ticket/" + ticket.getId() + ".json");
        AQUtility.debug("ticket id", ticket.getId());
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("action", "cancel");
        aq.auth(ah).progress(act.getProgressDialog()).put(url, param, JSONObject.class, this, "cancelCb");
    }


    @Override
    protected void refreshUI() {
        if(!callingStatus) {
            getQueuingActivity().showRefreshLoader(true);
            getQueuingActivity().ajaxQueue(this, "ajaxQueueCb");
        }
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_ticket;
    }

    @Override
    protected int getUIRefreshInterval() {
        return 15000;
    }
}
