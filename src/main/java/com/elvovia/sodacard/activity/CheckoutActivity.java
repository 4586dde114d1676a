/*
 * Shows the current order held by the OrderManager singleton as a list with a grand total, and
 * lets the user remove lines or post the order to the menu API. The list rows and the total both
 * read the shared OrderManager state. Removing a line refreshes the list and total, and closes the
 * screen once the order is empty. Placing an order first checks that it is not empty, then builds
 * a JSON body with storeId and items and posts it. On success the returned order is parsed, this
 * screen finishes, NavDrawerActivity is brought forward and the order detail screen opens on top.
 */
package com.elvovia.sodacard.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.PageAdapter;
import com.elvovia.data.Item;
import com.elvovia.data.ItemGroup;
import com.elvovia.data.Order;
import com.elvovia.data.OrderItem;
import com.elvovia.manager.OrderManager;
import com.elvovia.sodacard.BaseActivity;
import com.elvovia.sodacard.api.URLRecords;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutActivity extends BaseActivity{

    private OrderItemAdapter adapter;


    @Override
    protected int getLayout() {
        return R.layout.activity_checkout;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // The adapter must exist before initView binds it to the list and updateOrderItems fills
        // it.
        adapter = new OrderItemAdapter();
        initView();
        updateOrderItems();
    }

    private void updateOrderItems() {
        OrderManager manager = OrderManager.getInstance();
        List<OrderItem> items = manager.getOrder().getOrderItems();
        adapter.set(items);
        // The total is plain string concatenation with no number formatting; a grand total of 12.5
        // shows as "$12.5".
        aq.id(R.id.text_total).text("$" + manager.getOrder().getGrandTotal());
    }

    private void initView() {

        initAppbar();
        aq.id(R.id.list_item).adapter(adapter);
        // Both handlers are bound by method name, so continueOrderingClicked and placeOrderClicked
        // must stay public with a View parameter.
        aq.id(R.id.btn_continue_ordering).clicked(this, "continueOrderingClicked");
        aq.id(R.id.btn_place_order).clicked(this, "placeOrderClicked");
    }

    private void initAppbar() {
        Toolbar toolbar = (Toolbar)aq.id(R.id.toolbar).getView();
        toolbar.setTitle(getString(R.string.order));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the toolbar up arrow is handled here; it behaves like the back button.
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }

    public void continueOrderingClicked(View view) {
        finish();
    }

    public void placeOrderClicked(View view) {
        final OrderManager manager = OrderManager.getInstance();
        if (manager.isEmpty()) {
            showToast("Empty Order");
            return;
        }

        ajaxPlaceOrder(manager.getOrder());
    }

    private void ajaxPlaceOrder(Order order) {
        String orderId = order.getId();
        // An order without an id posts to ".../menu/order.json?", while an order with id "42"
        // posts to ".../menu/order/42.json?".
        String requestTag = TextUtils.isEmpty(orderId) ? "order" : "order/" + orderId;
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/menu/" + requestTag + ".json?");
        JSONObject param = createOrderJSONObject();
        // createOrderJSONObject returns null only when the order cannot give an items array.
        if (param == null) {
            showToast("Internal Error");
            return;
        }

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.handler(this, "ajaxPlaceOrderCb");
        // The request is authenticated through ah, and AQuery calls ajaxPlaceOrderCb by name.
        aq.progress(getProgressDialog()).auth(ah).post(url, param, JSONObject.class, cb);
    }

    public void ajaxPlaceOrderCb(String url, JSONObject json, AjaxStatus status) {
        AQUtility.debug("place order cb", json);
        String err = null;
        if (json == null) {
            err = status.getError();
            // Falls back to the status message when the error text is empty.
            err = TextUtils.isEmpty(err) ? status.getMessage() : err;
            showToast(err);
            return;
        }

        JSONObject data = json.optJSONObject("data");
        // When data is missing or cannot be turned into an Order, nothing happens: no toast
        // appears and the screen stays open.
        if (data != null) {
            Order order = Data.transform(Order.class, data);
            if (order == null) {
                return;
            }
            showToast(R.string.order_placed);
            // Order matters: this screen finishes, CLEAR_TOP brings NavDrawerActivity forward and
            // clears the screens above it, and the order detail screen then opens on top of it.
            finish();
            Intent intent = new Intent(this, NavDrawerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

            // Show order detail
            OrderDetailActivity.start(this, order);
        }
    }

    private JSONObject createOrderJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            Order order = OrderManager.getInstance().getOrder();
            JSONArray json = order.getOrderItemsJSONArray();
            if (json == null) {
                return null;
            }
            // The store id is sent as a string through concatenation, so 7 becomes "7".
            jsonObject.putOpt("storeId", order.getStoreId() + "");
            jsonObject.putOpt("items", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static void start(Context ctx) {
        Intent intent = new Intent(ctx, CheckoutActivity.class);
        ctx.startActivity(intent);
    }

    /**
     * Renders one row per OrderItem, and each row's remove button acts on the shared OrderManager.
     */
    private class OrderItemAdapter extends PageAdapter<OrderItem> {

        @Override
        protected View render(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when no recycled view is offered; aq2 is then rebound to
            // whichever view is used.
            if (convertView == null) {
                convertView = aq.inflate(convertView, R.layout.item_checkout, parent);
            }
            aq2.recycle(convertView);

            OrderItem item = getItem(position);
            String text = getAllItems(item);

            // The row's item travels in the button tag and is read back when the button is
            // clicked.
            aq2.id(R.id.btn_remove).tag(item).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrderItem item = (OrderItem) v.getTag();
                    OrderManager manager = OrderManager.getInstance();
                    manager.removeItem(item);
                    updateOrderItems();
                    // Removing the last line closes checkout, because an empty order cannot be
                    // placed.
                    if (manager.isEmpty()) {
                        finish();
                    }
                }
            });

            aq2.id(R.id.text_name).text(text);
            aq2.id(R.id.text_price).text("$" + item.getTotal());
            return convertView;
        }

        // Joins item names line by line; consecutive modifiers are grouped in parentheses
        private String getAllItems(OrderItem item) {
            // Assumes the items list is at least as long as the groups list, since both are read
            // by the same index. For groups [main, mod, mod, main] and items [Burger, Cheese,
            // Bacon, Fries], the result is "Burger(Cheese,Bacon)\nFries".
            String text = "";
            List<ItemGroup> groups = item.getItemGroups();
            List<Item> theItems = item.getItems();
            for (int i = 0; i < groups.size(); i++) {
                ItemGroup group = groups.get(i);
                Item theItem = theItems.get(i);
                boolean isModifier = group.isModifier();
                if (isModifier) {
                    text += "(";
                    int j = i;
                    // The loop stops at the first non-modifier group or at the end of the list;
                    // when the modifiers run to the end, isModifier stays true and only the bound
                    // on j ends the loop.
                    while (isModifier && j < groups.size()) {
                        Item modifier = theItems.get(j);
                        if (j > i) {
                            text += ",";
                        }
                        text += modifier.getName();
                        j += 1;
                        if (j < groups.size()) {
                            isModifier = groups.get(j).isModifier();
                        }
                    }
                    text += ")";
                    // Moves i to the last modifier, so the outer i++ lands on the first group
                    // after the run; in the example i becomes 2 and then 3 for Fries.
                    i = j - 1;
                } else {
                    // A newline goes before every non-modifier name except the first entry, so a
                    // leading modifier run starts the text with "(".
                    if (i > 0) {
                        text += "\n";
                    }
                    text += theItem.getName();
                }
            }

            return text;
        }
    }
}
