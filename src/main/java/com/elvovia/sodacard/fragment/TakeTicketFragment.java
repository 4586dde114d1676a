/*
 * Lets the user pick a party size and take a queue ticket for the store supplied by
 * QueuingActivity. init wires the list and the plus and minus buttons, then asks the activity for
 * the store's queues. ajaxQueueCb keeps the active queues, sets the online flag, the seat bounds
 * and the list, and refreshUI repeats that request. A tap on the take-ticket area shows the
 * matching queue's terms, and only accepting them sends the ticket request, whose reply is handed
 * to the activity and saved under TICKET_STORE.
 */
package com.elvovia.sodacard.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvovia.base.data.Data;
import com.elvovia.data.Queue;
import com.elvovia.data.Ticket;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.activity.QueuingActivity;
import com.elvovia.ui.DataRecyclerViewAdapter;
import com.elvovia.util.PrefUtility;
import com.elvovia.util.SpacesItemDecoration;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TakeTicketFragment extends BaseFragment {

    /**
     * Store the ticket is requested for, read from the activity once in init.
     */
    private long storeId;
    /**
     * Party size shown in tv_seats and sent as the seats parameter; starts at 1 and moves by one
     * per button tap, checked against min and max.
     */
    private int seats;
    private QueueAdapter adapter;

    private List<Queue> queues;
    /**
     * Lowest getMin and highest getMax over every queue in the last response, active or not; both
     * stay 0 until the first response arrives.
     */
    private int min;
    private int max;
    /**
     * Taken from the first active queue only; when a response has no active queue the previous
     * value is kept, which is false at first.
     */
    private boolean onlineService;
    /**
     * Queues with isActive true from the last response, in server order; null until a response
     * with a data array arrives, and takeTicketClicked uses that as its loaded check.
     */
    List<Queue> activeQueues;

    /**
     * Preference key shared with TicketFragment, which clears it after a successful cancel.
     */
    public static final String TICKET_STORE = "ticket.store";


    public static TakeTicketFragment newInstance(){
        return new TakeTicketFragment();
    }

    public QueuingActivity getQueuingActivity(){
        return (QueuingActivity)act;
    }

    @Override
    protected void init(Bundle savedInstance) {
        super.init(savedInstance);
        // The host must be a QueuingActivity, since getQueuingActivity casts act without a check.
        storeId = getQueuingActivity().getStoreId();
        RecyclerView recyclerView = (RecyclerView) aq.id(R.id.rv_queue).getView();
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(
                R.dimen.default_line_indicator_line_width)));
        adapter = new QueueAdapter();
        recyclerView.setAdapter(adapter);
        // Set before initView so its first updateSeats shows 1.
        seats = 1;
        initView();
        // The callback is looked up by method name, so ajaxQueueCb must keep this name and its
        // public (String, JSONObject, AjaxStatus) signature.
        getQueuingActivity().ajaxQueue(this,"ajaxQueueCb");
    }


    public void ajaxQueueCb(String url,JSONObject jo,AjaxStatus status){
        AQUtility.debug("ajax queue cb",jo);
        getQueuingActivity().showRefreshLoader(false);
        // A null body means the request failed and the status error is shown; a body without a
        // data array changes nothing.
        if(jo!=null){
            JSONArray data = jo.optJSONArray("data");
            if(data!=null){
                queues = Data.transform(Queue.class,data);
                activeQueues = new ArrayList<>();
                long now = System.currentTimeMillis();

                for(Queue q : queues){
                    if(q.isActive()) {
                        activeQueues.add(q);
                    }
                }

                if(activeQueues.size()>0) {
                    onlineService = activeQueues.get(0).isOnlineService();
                }
                updateView();
                findMinAndMax(queues);
                // The list shows only active queues, while the seat bounds use all of them.
                adapter.setData(activeQueues);
            }
        } else {
            act.showToast(status.getError());
        }
    }


    /**
     * Seeds from the first queue and widens with the rest: queues allowing 2..4 and 1..6 give min
     * 1 and max 6. A null or empty list gives 0 and 0, and both longs are narrowed to int.
     */
    private void findMinAndMax(List<Queue> queues){
        long min = 0;
        long max = 0;
        if(queues != null && queues.size()>0){
            min = queues.get(0).getMin();
            max = queues.get(0).getMax();
            for(int i=1;i<queues.size();i++){
                Queue queue = queues.get(i);
                if(min > queue.getMin()){
                    min = queue.getMin();
                }
                if(max < queue.getMax()){
                    max = queue.getMax();
                }
            }
        }

        this.min = (int)min;
        this.max = (int)max;
    }

    private void initView (){
        updateSeats();
        aq.id(R.id.btn_minus).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap checks the bound before stepping, so a tap at the limit leaves seats
                // unchanged.
                if(seats>min){
                    seats--;
                    updateSeats();
                }
            }
        });
        aq.id(R.id.btn_plus).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(seats<max){
                    seats++;
                    updateSeats();
                }
            }
        });
        // Bound by method name like the ajax callbacks, so takeTicketClicked must stay public with
        // a single View parameter.
        aq.id(R.id.ll_take_ticket).clicked(this,"takeTicketClicked");

    }

    private void updateView(){
        aq.id(R.id.ll_take_ticket).visible();
        // Online shows the second queue panel and a take-ticket button; offline turns the same
        // area into a close button, which takeTicketClicked answers by finishing the activity.
        if(onlineService){
            aq.id(R.id.ll_queue2).visible();
            aq.id(R.id.ll_take_ticket).background(R.drawable.shape_rounded_yellow);
            aq.id(R.id.iv_take_ticket).visible();
            aq.id(R.id.tv_take_ticket).text(R.string.take_ticket);

        }else{
            aq.id(R.id.ll_queue2).gone();
            aq.id(R.id.ll_take_ticket).background(R.drawable.selector_btn_start_page_email_reg_bg);
            aq.id(R.id.iv_take_ticket).gone();
            aq.id(R.id.tv_take_ticket).text(R.string.close);
        }
    }

    private void updateSeats(){
        aq.id(R.id.tv_seats).text(String.valueOf(seats));
    }

    public void takeTicketClicked(View v){
        // Once the queues have loaded: offline, the button closes the activity. Online, acts only
        // for the first active queue whose min..max holds the current party size; the terms dialog
        // comes before any ticket request.
        if(activeQueues!=null){
            if(!onlineService){
                act.finish();
                return;
            }
            for(Queue queue : activeQueues){
                // Both ends are inclusive: 2 seats matches a queue with min 2 and max 4. With no
                // matching queue the tap does nothing.
                if(seats >= queue.getMin() && seats <= queue.getMax() ){
                    if(onlineService){
                        showTerms(queue.getTnc());
                    }else{
                        act.finish();
                    }
                    break;
                }
            }
        }

    }

    private void ajaxTicket(){
        // Posts storeId and seats through the auth handler with the activity's progress dialog;
        // the reply goes to ajaxTicketCb.
        String url = SECURE+"/api/v1/queue/ticket.json";
        Map<String,Object> param = new HashMap<String,Object>();
        param.put("storeId",storeId);
        param.put("seats",seats);
        aq.progress(act.getProgressDialog()).auth(ah).ajax(url,param, JSONObject.class,this,"ajaxTicketCb");
    }



    public void ajaxTicketCb(String url,JSONObject jo,AjaxStatus status){
        if(jo!=null){
            JSONObject data = jo.optJSONObject("data");
            if(data!=null){
                Ticket ticket = Data.transform(Ticket.class,data);
                // Only a parsed ticket is passed to the activity and saved; a missing data object
                // or empty transform leaves state as it was.
                if(ticket!=null) {
                    getQueuingActivity().notifyTicketTaken(ticket);
                    PrefUtility.put(TICKET_STORE,ticket);
                }
            }
        } else {
            act.showToast(status.getError());
        }
    }


    /**
     * Shows the counter wrapped into the queue's range after its prefix: current 105 with range
     * 100 gives the prefix followed by 5. getRange must be nonzero, because a long remainder by
     * zero throws ArithmeticException.
     */
    private String currentQueueNum(Queue queue){
        long current = queue.getCurrent()%queue.getRange();
        String num = queue.getPrefix()+current;
        AQUtility.debug("current queue",num);
        return num;
    }


    private void showTerms(String terms){

        // Null or empty terms fall back to the not-available text so the dialog always has a
        // message.
        if(terms==null||terms.isEmpty()){
            terms=getString(R.string.t_c_not_available);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(terms);
        builder.setPositiveButton(getString(R.string.accept_proceed), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                // Accepting is the only path in this class that sends the ticket request.
                ajaxTicket();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.close),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.show();


    }


    /**
     * Draws one row per active queue with its people count, wrapped current number and a
     * background picked by position.
     */
    private class QueueAdapter extends DataRecyclerViewAdapter<Queue> {
        @Override
        protected void initView(View v) {
            AQUtility.debug("init store");
            // Whole rows are bound by name to queueClicked on the fragment, and drawView stores
            // each row's queue as its view tag.
            aq2.recycle(v).clicked(TakeTicketFragment.this,"queueClicked");
        }

        @Override
        protected void drawView(View v,int position){
            Queue queue = get(position);
            aq2.recycle(v).tag(queue);
            aq2.id(R.id.tv_queue_people).text(queue.getSeats());
            aq2.id(R.id.tv_next_number).text(currentQueueNum(queue));
            // fractional part of (position + 1) / 4 picks one of four backgrounds in turn
            float f = (position+1)/4.0f;
            // Position 3 gives f 1.0, and 1.0 % 1 is 0, so red; position 4 gives 1.25 % 1, which
            // is 0.25, so blue. For positions 0 to 2 deno is 0 and f is already the fraction.
            int deno = (int)f ;
            if(deno!=0){
                f=f%deno;
            }
            AQUtility.debug("Remainder",f);
            if(f==0f){
                aq2.id(R.id.rl_queue_item).background(R.drawable.shape_rounded_red);
            } else if(f==0.25){
                aq2.id(R.id.rl_queue_item).background(R.drawable.shape_rounded_blue);
            } else if(f==0.50){
                aq2.id(R.id.rl_queue_item).background(R.drawable.shape_rounded_blue2);
            }else if(f==0.75){
                aq2.id(R.id.rl_queue_item).background(R.drawable.shape_rounded_green);
            }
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

        @Override
        protected int getItemLayout() {
            return R.layout.list_item_queue;
        }
    }

    /**
     * Repeats the queue request with the refresh loader shown; ajaxQueueCb hides it again.
     */
    @Override
    protected void refreshUI() {
        getQueuingActivity().showRefreshLoader(true);
        getQueuingActivity().ajaxQueue(this,"ajaxQueueCb");
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_take_ticket;
    }

    @Override
    protected int getUIRefreshInterval() {
        return 15000;
    }
}
