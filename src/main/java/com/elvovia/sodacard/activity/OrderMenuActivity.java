/*
 * Runs a store's ordering menu. init reads a store id and an optional existing order from the
 * launching intent, loads the order into the shared OrderManager singleton, then requests the
 * store's menu JSON. ajaxMenuCb turns the reply into a Store, keeps only usable categories and
 * shows a grid fragment; picking a category stacks a detail fragment over it. The action bar badge
 * reads the order total from OrderManager whenever the menu is prepared, and onResume invalidates
 * the menu so the total refreshes after returning from another screen. Back with a non-empty cart
 * at the root level asks before discarding the order.
 */
package com.elvovia.sodacard.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.elvovia.base.data.Data;
import com.elvovia.data.Category;
import com.elvovia.data.Order;
import com.elvovia.data.Store;
import com.elvovia.manager.OrderManager;
import com.elvovia.sodacard.BaseActivity;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.sodacard.fragment.CategoriesFragment;
import com.elvovia.sodacard.fragment.CategoryGridFragment;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class OrderMenuActivity extends BaseActivity {

    /**
     * Intent extra keys: start writes them and init reads them back, so both sides must keep the
     * same strings.
     */
    private static final String INTENT_STORE_ID = "intent.store.id";
    private static final String INTENT_ORDER = "intent.order";
    private long storeId;
    private Store store;
    private Toolbar toolbar;
    private ProgressDialog pDialog;
    private List<Category> categories;

    @Override
    protected int getLayout() {
        return R.layout.activity_order_menu;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // -1 is the default when the extra is absent, and the check below treats it as "no store
        // given".
        storeId = getLong(INTENT_STORE_ID, -1);
        toolbar = (Toolbar) aq.id(R.id.toolbar).getView();
        toolbar.setTitle(getString(R.string.order));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // No menu URL can be built without a store id, so the activity closes before touching
        // OrderManager or the network.
        if (storeId == -1) {
            showToast("Internal error");
            finish();
            return;
        }

        Order order = get(Order.class, INTENT_ORDER);
        OrderManager orderManager = OrderManager.getInstance();
        // Without a passed order, a fresh order for this store replaces whatever OrderManager
        // held; a passed order is resumed for further editing.
        if (order == null) orderManager.createOrder(storeId);
        else orderManager.setOrder(order);

        // Forces onPrepareOptionsMenu to run again so the badge shows the total of the order just
        // installed.
        invalidateOptionsMenu();
        // The callback is named by a string and invoked by aq on this activity, so renaming
        // ajaxMenuCb silently stops the menu from loading.
        ajaxMenu(this, "ajaxMenuCb", true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_order, menu);

        MenuItem item = menu.findItem(R.id.action_total);
        View view = item.getActionView();
        // The total item uses a custom action view, whose clicks do not reach
        // onOptionsItemSelected, so the listener is attached to the view itself.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderManager orderManager = OrderManager.getInstance();
                // Checkout opens only when the cart has at least one item; otherwise a toast
                // explains why nothing happened.
                if (orderManager.isEmpty()) showToast(R.string.alert_empty_cart);
                else CheckoutActivity.start(OrderMenuActivity.this);
            }
        });

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after every invalidateOptionsMenu call, so this is where each badge refresh
        // actually happens.
        updateTotal(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        OrderManager orderManager = OrderManager.getInstance();
        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        // The prompt appears only when leaving the activity itself (no category fragment stacked)
        // with items in the cart; otherwise back pops the fragment or leaves with nothing to lose.
        if (!orderManager.isEmpty() && backStackCount == 0) {
            showFinishPopup();
        } else
            super.onBackPressed();
    }

    private void showFinishPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.go_back_home)
                .setMessage(R.string.order_will_not_save)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel_button, null)
                .setCancelable(false);
        AlertDialog dialog = builder.create();
        aq.show(dialog);
    }

    private void initAppbar() {
        Toolbar toolbar = (Toolbar) aq.id(R.id.toolbar).getView();
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        invalidateOptionsMenu();
    }

    private void updateTotal(Menu menu) {
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getOrder();
        // With no order the badge shows "$0.00". A total of 12.5 shows "$12.50".
        final double cart_total = order != null ? order.getTotal() : 0;

        MenuItem item = menu.findItem(R.id.action_total);
        if (item != null) {
            // Acquire menu item action view
            View view = item.getActionView();
            TextView tvBadge = (TextView) view.findViewById(R.id.text_badge);
            // Locale.US keeps a period as the decimal separator whatever the device locale.
            tvBadge.setText("$" + String.format(Locale.US, "%.2f", cart_total));
        }
    }

    public void ajaxMenu(Object obj, String callback, boolean showProgress) {
        // The store id goes into the path, and available=true is sent as a query parameter;
        // URLRecords then appends the locale.
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/menu/store/" + storeId + ".json?available=true");
        AQUtility.debug("ajaxMenu url", url);
        if (showProgress) {
            pDialog = getProgressDialog();
            pDialog.show();
        }
        // The reply is parsed as JSONObject and delivered to the method named by callback on obj.
        aq.ajax(url, JSONObject.class, -1L, obj, callback);
    }

    public void ajaxMenuCb(String url, JSONObject json, AjaxStatus status) {
        AQUtility.debug("ajaxMenuCb", json);
        // pDialog is set only when showProgress was true, hence the null check.
        if (pDialog != null)
            pDialog.dismiss();

        // A null json (failed request or unparseable body) is only logged, so the screen stays
        // empty with no retry.
        if (json != null) {
            // The store payload is nested under "data"; a reply without it is ignored.
            json = json.optJSONObject("data");
            if (json != null) {
                store = Data.transform(Store.class, json);
                List<Category> categories = store.getCategories();
                // When the store has no categories, this.categories keeps its previous value and
                // no fragment is shown.
                if (categories != null && categories.size() > 0) {
                    this.categories = filterPublishCategories(categories);
                    AQUtility.debug("update list", this.categories.size());
                    initView();
                }
            }
        } else {
            AQUtility.debug("network failure");
        }
    }

    private static List<Category> filterPublishCategories(List<Category> categories) {
        List<Category> result = new ArrayList<>();
        for (Category category : categories) {
            // Both flags must hold; a published category whose main item is unavailable is
            // dropped.
            if (category.isPublished() && category.isMainItemAvailable()) result.add(category);
        }
        return result;
    }

    private void initView() {
        // The filtered list can be empty, in which case nothing is shown; replace keeps repeated
        // loads from stacking grids.
        if (categories != null && categories.size() > 0)
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame, CategoryGridFragment.newInstance())
                    .commit();
    }

    /**
     * Read by the fragments; null until the first successful menu callback.
     */
    public List<Category> getCategories() {
        return categories;
    }

    /**
     * add plus addToBackStack lets back return to the grid, and the non-zero back stack count
     * makes onBackPressed skip the discard prompt.
     */
    public void selectCategory(Category category) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.frame, CategoriesFragment.newInstance(category))
                .addToBackStack(null)
                .commit();
    }

    public long getStoreId() {
        return storeId;
    }

    /**
     * A null order makes init create a new order for storeId.
     */
    public static void start(Context context, long storeId, Order order) {
        Intent intent = new Intent(context, OrderMenuActivity.class);
        intent.putExtra(INTENT_STORE_ID, storeId);
        intent.putExtra(INTENT_ORDER, order);
        context.startActivity(intent);
    }

    public static void start(Context context, long storeId) {
        start(context, storeId, null);
    }
}
