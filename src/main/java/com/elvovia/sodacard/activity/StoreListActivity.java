/*
 * Shows a brand's stores in a list and, depending on which boolean flag the launching intent sets,
 * either lets the user open a store's address in a map app or dial its phone, or sends a tapped
 * store on to feedback, reservation, queue, preorder or a feature web page. init reads the intent
 * extras, picks the title, bar colour and store subset, and hands that subset to the inner
 * adapter. The adapter binds click handlers by method name, so the public *Clicked methods receive
 * the row view whose tag holds the Store. Queue taps go through a network request whose callback,
 * queueCb, reads the store saved in the store field.
 */
package com.elvovia.sodacard.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.elvovia.base.data.Data;
import com.elvovia.data.Brand;
import com.elvovia.data.Location;
import com.elvovia.data.Membership;
import com.elvovia.data.Queue;
import com.elvovia.data.Store;
import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.BaseActivity;
import com.elvovia.ui.DataRecyclerViewAdapter;
import com.elvovia.util.AlertUtil;
import com.elvovia.util.MerchantHelperUtil;
import com.elvovia.util.SpacesItemDecoration;
import com.elvovia.util.TrackerUtil;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreListActivity extends BaseActivity {

    /**
     * Brand whose stores are listed. It must be present in the intent extras, because init
     * dereferences it for its stores and id.
     */
    private Brand brand;
    /**
     * Set in init and cleared when that instance is destroyed, so endActivity finishes the most
     * recently created instance.
     */
    private static StoreListActivity storeListActivity;
    /**
     * Taken from the extras, or otherwise looked up on the default profile by brand id in init.
     * feedBackClicked reads its survey URL.
     */
    private Membership membership;
    private RecyclerView recyclerView;
    /**
     * Mode flags from the intent. When several are set, the title and row click handler follow the
     * order feedback, queue, reserve, preorder, feature, okibook. The store subset follows the
     * order queue, reserve, okibook, feature, so the two can disagree.
     */
    private boolean fromFeedBack = false;
    private boolean fromQueue = false;
    private boolean fromReserve = false;
    private boolean fromFeature = false;
    private boolean fromPreorder = false;
    private boolean fromOkiBook = false;
    /**
     * Read only in feature mode. Values 1 to 6 choose both the local filter in init and the link
     * in featureClicked, and the two switches use the same mapping. Any other value skips setData
     * in init.
     */
    private int featureType = 0;
    /**
     * Store whose queue lookup is in flight. ajaxQueue sets it before the request and queueCb
     * reads it when the response arrives.
     */
    private Store store;


    /**
     * Finishes the instance held in the static field, if any, so other screens can close the list
     * without holding a reference to it.
     */
    public static void endActivity() {
        if (storeListActivity != null)
            storeListActivity.finish();
    }

    @Override
    protected void onDestroy() {
        // Clear the static reference only while it still points at this instance, so destroying an
        // older instance cannot drop a newer one.
        if (storeListActivity == this) {
            storeListActivity = null;
        }
        super.onDestroy();
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // getExtras() is dereferenced directly on every read, so the launching intent must carry
        // extras.
        brand = (Brand) getIntent().getExtras().getSerializable("brand");
        membership = (Membership) getIntent().getExtras().getSerializable("membership");
        fromFeedBack = getIntent().getExtras().getBoolean("fromFeedBack", false);
        fromQueue = getIntent().getExtras().getBoolean("fromQueue", false);
        fromReserve = getIntent().getExtras().getBoolean("fromReserve", false);
        fromPreorder = getIntent().getExtras().getBoolean("fromPreorder", false);
        fromOkiBook = getIntent().getExtras().getBoolean("fromOkiBook", false);
        fromFeature = getIntent().getExtras().getBoolean("fromFeature", false);
        featureType = getIntent().getExtras().getInt("featureType", 0);


        // Published before any view setup, so endActivity can reach this instance as soon as init
        // has run this far.
        storeListActivity = this;
        registeredActivityToBase(this);

        if (membership == null) {
            // Fallback when the intent carried no membership: it is looked up on the current
            // profile by the brand id as a Long.
            membership = ProfileManager.getDefault().getProfile().getMembership(Long.valueOf(brand.getId()));
        }

        setSupportActionBar((Toolbar) aq.id(R.id.tb_brand).getView());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String strTitle = getString(R.string.stores);

        // Defaults for the plain store list. Each selection mode below replaces both the title and
        // the colour, and the chosen colour resource also tints the app bar and the status bar.
        int bgColor = R.color.merchant_solid_1;

        if (fromFeedBack) {
            strTitle = getString(R.string.choose_a_store);
            bgColor = R.color.merchant_solid_7;
        } else if (fromQueue) {
            strTitle = getString(R.string.choose_a_store);
            bgColor = R.color.merchant_solid_6;
        } else if (fromReserve) {
            strTitle = getString(R.string.choose_a_store);
            bgColor = R.color.merchant_solid_6;
        } else if (fromPreorder) {
            strTitle = getString(R.string.choose_a_store);
            bgColor = R.color.queue_10_above;
        } else if (fromFeature) {
            strTitle = getString(R.string.choose_a_store);
            bgColor = R.color.app_color1;
        } else if (fromOkiBook) {
            strTitle = getString(R.string.choose_a_store);
            bgColor = R.color.black;
        }

        getSupportActionBar().setTitle(strTitle);
        aq.id(R.id.abl_modal).background(bgColor);


        // Status bar colouring needs API 21 (LOLLIPOP); older devices keep their default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

// add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

// finally change the color
            window.setStatusBarColor(getResources().getColor(bgColor));
        }
        // closeClicked is resolved by its name, so renaming that method also requires changing
        // this string.
        aq.id(R.id.iv_close).clicked(this, "closeClicked");
        recyclerView = (RecyclerView) aq.id(R.id.rv_brand).getView();


        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.default_line_indicator_line_width)));

        // The adapter is attached before it gets data, and the switch below decides which store
        // subset it shows.
        StoreRecyclerViewAdapter adapter = new StoreRecyclerViewAdapter();
        recyclerView.setAdapter(adapter);

        // Queue, reserve and okibook modes use MerchantHelperUtil's per-feature lookup on the
        // brand. Feature mode filters the brand's stores locally by featureType. Feedback,
        // preorder and the plain list keep only stores that have a location.
        if (fromQueue) {
            adapter.setData(MerchantHelperUtil.getSpecificFeatureStores(brand, getString(R.string.feature_queuing)));
        } else if (fromReserve) {
            adapter.setData(MerchantHelperUtil.getSpecificFeatureStores(brand, getString(R.string.feature_chope)));
        } else if (fromOkiBook) {
            adapter.setData(MerchantHelperUtil.getSpecificFeatureStores(brand, getString(R.string.feature_okibook)));
        } else if (fromFeature) {
            switch (featureType) {
                case 1:
                    adapter.setData(filterChope(brand.getStores()));
                    break;
                case 2:
                    adapter.setData(filterPreorder(brand.getStores()));
                    break;
                case 3:
                    adapter.setData(filterQueue(brand.getStores()));
                    break;
                case 4:
                    adapter.setData(filterDeliveroo(brand.getStores()));
                    break;
                case 5:
                    adapter.setData(filterOkibook(brand.getStores()));
                    break;
                case 6:
                    adapter.setData(filterFoodPanda(brand.getStores()));
                    break;
            }
        } else {
            adapter.setData(getValidtStores(brand.getStores()));
        }


        AQUtility.debug("store list", adapter.getItemCount());
    }

    /**
     * Keeps the stores that have a Location, in their original order. drawView and the plain
     * list's map and dial handlers read that location.
     */
    private List<Store> getValidtStores(List<Store> stores) {
        List<Store> usefulStore = new ArrayList<>();

        for (Store store : stores) {
            if (store.getLocation() != null)
                usefulStore.add(store);
        }
        return usefulStore;
    }

    /**
     * Among stores with a location, keeps those with a feature name containing the substring
     * "queuing". A store is added once per matching feature, so a store with two such features
     * appears twice.
     */
    private List<Store> getValidtStoresWithQueue(List<Store> stores) {
        List<Store> usefulStore = getValidtStores(stores);
        List<Store> validStore = new ArrayList<>();

        for (Store store : usefulStore) {
            if (store.getFeatures() != null) {
                for (String feature : store.getFeatures()) {
                    if (feature.contains("queuing")) {
                        validStore.add(store);
                    }
                }
            }
        }

        return validStore;
    }

    /**
     * Builds its result from the brand field through MerchantHelperUtil with "chope", not from the
     * stores parameter. It then keeps only the stores whose chope URL is non-null and non-empty.
     */
    private List<Store> getValiedStoresWithReservation(List<Store> stores) {
        List<Store> usefulStore = MerchantHelperUtil.getSpecificFeatureStores(brand, "chope");
        List<Store> validStore = new ArrayList<>();

        for (Store store : usefulStore) {
            if (store.getChopeUrl() != null && !store.getChopeUrl().isEmpty())
                validStore.add(store);

        }
        return validStore;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like the back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_brand_menu;
    }

    /**
     * initView wires the click targets once for each created row, and drawView retags the views on
     * every bind. Retagging is how the by-name handlers find the right Store after a row is
     * recycled.
     */
    private class StoreRecyclerViewAdapter extends DataRecyclerViewAdapter<Store> {


        @Override
        protected void initView(View targetView) {
            AQUtility.debug("init store");

            // handlers are resolved by method name on StoreListActivity
            if (fromFeedBack)
                aq2.recycle(targetView).clicked(StoreListActivity.this, "feedBackClicked");
            else if (fromQueue)
                aq2.recycle(targetView).clicked(StoreListActivity.this, "queueClicked");
            else if (fromReserve)
                aq2.recycle(targetView).clicked(StoreListActivity.this, "reserveClicked");
            else if (fromPreorder)
                aq2.recycle(targetView).clicked(StoreListActivity.this, "preorderClicked");
            else if (fromFeature)
                aq2.recycle(targetView).clicked(StoreListActivity.this, "featureClicked");
            else if (fromOkiBook)
                aq2.recycle(targetView).clicked(StoreListActivity.this, "okibookClicked");
            else {
                // Plain list: the row itself gets no handler. Only the location and contact
                // sub-rows react, calling locationClicked and dialClicked with the Store from
                // their own tags.
                aq2.recycle(targetView).id(R.id.tr_store_location).clicked(StoreListActivity.this, "locationClicked");
                aq2.recycle(targetView).id(R.id.tr_store_contact).clicked(StoreListActivity.this, "dialClicked");
            }


        }

        @Override
        protected void drawView(View targetView, int position) {
            Store store = get(position);
            // Tags are set on every bind because rows are reused. The whole row and both sub-rows
            // carry the Store, so whichever view is clicked yields it through getTag.
            aq2.recycle(targetView).tag(store);
            aq2.recycle(targetView).id(R.id.tr_store_location).tag(store);
            aq2.recycle(targetView).id(R.id.tr_store_contact).tag(store);
            // A store without a location throws here and is shown as N/A. With a location, the
            // address line is shown, or the city when the line is null.
            try {
                String strAddr = store.getLocation().getLine() != null ? store.getLocation().getLine() : store.getLocation().getCity();

                aq2.id(R.id.tv_store_location).text(strAddr);
            } catch (Exception e) {
                AQUtility.debug("Brand problem at " + position, e);
                aq2.id(R.id.tv_store_location).text("N/A");
            }

            String strPhone = store.getLocation() != null ? store.getLocation().getPhone() : null;

            // A missing number, or one of six characters or fewer, shows N/A. For example, "12345"
            // (5 chars) shows N/A, while "6123 4567" (9 chars) is shown.
            if (strPhone != null && strPhone.length() > 6) {
                aq2.id(R.id.tv_store_contact).text(strPhone);
            } else {
                aq2.id(R.id.tv_store_contact).text("N/A");
            }

            // In any selection mode, the sub-rows become unclickable and transparent and the
            // contact row is hidden, so the row-level handler from initView is left as the click
            // target.
            if (fromFeedBack || fromQueue || fromReserve || fromFeature || fromPreorder || fromOkiBook) {
                aq2.id(R.id.tr_store_location).clickable(false);
                aq2.id(R.id.tr_store_contact).clickable(false);
                aq2.id(R.id.tr_store_location).background(android.R.color.transparent);
                aq2.id(R.id.tr_store_contact).background(android.R.color.transparent);

                aq2.id(R.id.tr_store_contact).gone();
            }

        }

        @Override
        protected int getItemLayout() {
            return R.layout.list_item_brand_stores;
        }


    }

    /**
     * Closes only this screen, through the close view bound in init.
     */
    public void closeClicked(View view) {
        AQUtility.debug("close clicked");
        finish();
    }

    /**
     * Reads the Store from the clicked view's tag. A null or empty phone returns without action.
     * Otherwise ACTION_DIAL opens the dialer with the number filled in, without placing the call,
     * and an engage/connect event labelled "name-phone" is recorded.
     */
    public void dialClicked(View view) {
        AQUtility.debug("dial Clicked");
        Store store = (Store) view.getTag();
        String strPhone = store.getLocation().getPhone();

        if (strPhone == null || strPhone.isEmpty())
            return;

        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + strPhone));
        startActivity(intent);

        TrackerUtil.trackEvent(getString(R.string.event_category_engage), getString(R.string.event_action_connect), store.getName() + "-" + strPhone);
    }

    /**
     * Builds a geo URI and asks for confirmation before leaving the app. For latitude 1.3,
     * longitude 103.8 and name "Main", the URI is
     * geo:1.3,103.8?q=Main%401.3%2C103.8&z=14&views=traffic, because Uri.encode escapes the @ and
     * the comma.
     */
    public void locationClicked(View view) {
        AQUtility.debug("location Clicked");
        Store store = (Store) view.getTag();
        Location location = store.getLocation();
        if (location == null) {
            return;
        }
        String strLong = String.valueOf(location.getLongitude());
        String strLat = String.valueOf(location.getLatitude());

        String strName = location.getName();

        String uri = "geo:" + strLat + "," + strLong;
        uri += "?q=";
        uri += Uri.encode(strName + "@" + strLat + "," + strLong);
        uri += "&z=14&views=traffic";

        // Tracked before the dialog appears, so the event is recorded even when the user cancels.
        TrackerUtil.trackEvent(getString(R.string.event_category_engage), getString(R.string.event_action_connect), store.getName() + "-" + strName);

        AQUtility.debug("google map uri", uri);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(R.string.attention));

        builder.setMessage(getString(R.string.prompt_open_map_application));

        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The anonymous listener needs a final copy of the URI it will open.
        final String finalUri = uri;
        builder.setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUri));
                startActivity(intent);


            }
        });

        builder.show();

    }

    /**
     * Appends store and store_name query parameters to the membership's survey URL, for example
     * ...?store=12&store_name=Main, and opens it in SurveyWebviewActivity under its
     * "notification.url.link" extra. Without a survey URL, it shows a notice naming the brand
     * instead. The event is tracked in both cases.
     */
    public void feedBackClicked(View view) {
        Store store = (Store) view.getTag();
        AQUtility.debug("Store is", store);
        AQUtility.debug("feedback clicked");

        Intent survey = new Intent(this, SurveyWebviewActivity.class);
        String strUrl = membership.getSurveyUrl();

        TrackerUtil.trackEvent(getString(R.string.event_category_engage), getString(R.string.event_action_feedback), store.getName());

        if (strUrl != null) {
            Uri.Builder uriBuilder = Uri.parse(strUrl).buildUpon();
            uriBuilder.appendQueryParameter("store", "" + store.getId());
            uriBuilder.appendQueryParameter("store_name", store.getName());
            uriBuilder.build();
            // The Builder's toString gives the URL with the appended parameters, and that string
            // is what gets passed on.
            String finalUrl = uriBuilder.toString();
            AQUtility.debug("URL with store params", finalUrl);
            survey.putExtra("notification.url.link", finalUrl);
            startActivityForResult(survey, 1);
        } else {
            String strMsg = String.format(getString(R.string.no_survey), brand.getName());
            AlertUtil.showAlert(this, getString(R.string.title_notice), strMsg);
        }

    }

    /**
     * Opens the store's link for the chope feature string in WebviewActivity with CONTROL_KEY set.
     * A null or empty URL shows the reservation notice instead. The tap is tracked before the URL
     * check.
     */
    public void reserveClicked(View view) {

        Store store = (Store) view.getTag();
        AQUtility.debug("Store is", store);
        AQUtility.debug("reserve clicked");

        Intent webview = new Intent(this, WebviewActivity.class);
        String strUrl = store.getLink(getString(R.string.feature_chope)).getUrl();

        TrackerUtil.trackEvent(getString(R.string.event_category_engage), getString(R.string.event_action_reserve), store.getName());

        if (strUrl != null && !strUrl.isEmpty()) {

            AQUtility.debug("URL with store params", strUrl);
            webview.putExtra(WebviewActivity.URL_KEY, strUrl);
            webview.putExtra(WebviewActivity.CONTROL_KEY, true);
            startActivityForResult(webview, 1);
        } else {
            String strMsg = getString(R.string.reservation_note_available);
            AlertUtil.showAlert(this, getString(R.string.title_notice), strMsg);
        }

    }

    /**
     * Hands the tapped store to ajaxQueue, and the rest happens in queueCb once the server
     * answers.
     */
    public void queueClicked(View view) {
        Store store = (Store) view.getTag();
        AQUtility.debug("Store is", store);
        AQUtility.debug("queue clicked");
        ajaxQueue(store);
    }

    /**
     * Passes only the store id to OrderMenuActivity, and the list stays open underneath.
     */
    public void preorderClicked(View view) {
        Store store = (Store) view.getTag();
        AQUtility.debug("Store is", store);
        AQUtility.debug("order clicked");
        OrderMenuActivity.start(this, store.getId());
    }

    /**
     * After launching, this finishes the list, unlike reserveClicked. Only a null URL shows the
     * toast, so an empty string still opens the web view.
     */
    public void okibookClicked(View view) {
        Store store = (Store) view.getTag();
        AQUtility.debug("Store is", store);
        String url = store.getLink(getString(R.string.feature_okibook)).getUrl();
        Intent okibook = new Intent(this, WebviewActivity.class);
        okibook.putExtra(WebviewActivity.URL_KEY, url);
        okibook.putExtra(WebviewActivity.CONTROL_KEY, true);
        if (url != null) {
            startActivity(okibook);
            finish();
        } else showToast("Site is down, sorry for the inconvenience");
    }

    /**
     * Picks the link matching featureType, with the same mapping init used to filter. Cases 2 and
     * 3 turn a missing link into null, which shows the toast. On success, the web view starts
     * without CONTROL_KEY and the list finishes.
     */
    public void featureClicked(View view) {
        Store store = (Store) view.getTag();
        AQUtility.debug("Store is", store);
        AQUtility.debug("feature clicked");
        Intent activity = new Intent(this, WebviewActivity.class);
        String strUrl = "";
        switch (featureType) {
            case 1:
                strUrl = store.getLink(getString(R.string.feature_chope)).getUrl();
                break;
            case 2:
                strUrl = store.getLink(getString(R.string.feature_preorder)) != null ? store.getLink(getString(R.string.feature_preorder)).getUrl() : null;
                break;
            case 3:
                strUrl = store.getLink(getString(R.string.feature_queuing)) != null ? store.getLink(getString(R.string.feature_queuing)).getUrl() : null;
                break;
            case 4:
                strUrl = store.getLink(getString(R.string.feature_deliveroo)).getUrl();
                break;
            case 5:
                strUrl = store.getLink(getString(R.string.feature_okibook)).getUrl();
                break;
            case 6:
                strUrl = store.getLink(getString(R.string.feature_foodpanda)).getUrl();
                break;
        }
        if (strUrl != null) {
            activity.putExtra(WebviewActivity.URL_KEY, strUrl);
            startActivity(activity);
            finish();
        } else showToast("Site is down, sorry for the inconvenience");
    }

    /**
     * Sends a GET to the queue endpoint under SECURE with a storeId parameter while the progress
     * dialog shows, and delivers the JSON to queueCb by name. store is saved first so the callback
     * knows which store was tapped, and a second tap before the response overwrites it.
     */
    public void ajaxQueue(Store store) {
        String strUrl = SECURE + "/api/v1/queue/queue.json";

        Map<String, Object> args = new HashMap<String, Object>();

        args.put("storeId", store.getId());

        this.store = store;

        aq.progress(getProgressDialog()).get(strUrl, args, JSONObject.class, this, "queueCb");

    }

    /**
     * Keeps stores that list the chope feature and also have a link for it, which featureClicked
     * case 1 relies on. Every store's feature list is expected to be non-null here.
     */
    public List<Store> filterChope(List<Store> stores) {

        List<Store> selectedStore = new ArrayList<>();

        for (Store store : stores) {
            if (store.getFeatures().contains(getString(R.string.feature_chope)) && store.getLink(getString(R.string.feature_chope)) != null) {
                selectedStore.add(store);
            }
        }

        return selectedStore;
    }

    /**
     * Checks only the feature list, not the link. featureClicked case 2 copes with a missing link
     * by showing the toast.
     */
    public List<Store> filterPreorder(List<Store> stores) {

        List<Store> selectedStore = new ArrayList<>();

        for (Store store : stores) {
            if (store.getFeatures().contains(getString(R.string.feature_preorder))) {
                selectedStore.add(store);
            }
        }

        return selectedStore;
    }

    /**
     * Checks only the feature list, as filterPreorder does. featureClicked case 3 handles a store
     * without a queuing link.
     */
    public List<Store> filterQueue(List<Store> stores) {

        List<Store> selectedStore = new ArrayList<>();

        for (Store store : stores) {
            if (store.getFeatures().contains(getString(R.string.feature_queuing))) {
                selectedStore.add(store);
            }
        }

        return selectedStore;
    }

    /**
     * Requires both the feature entry and a link, matching the unguarded getUrl in featureClicked
     * case 4.
     */
    public List<Store> filterDeliveroo(List<Store> stores) {

        List<Store> selectedStore = new ArrayList<>();

        for (Store store : stores) {
            if (store.getFeatures().contains(getString(R.string.feature_deliveroo)) && store.getLink(getString(R.string.feature_deliveroo)) != null) {
                selectedStore.add(store);
            }
        }

        return selectedStore;
    }

    /**
     * Requires both the feature entry and a link, matching the unguarded getUrl in featureClicked
     * case 5.
     */
    public List<Store> filterOkibook(List<Store> stores) {
        List<Store> selectedStore = new ArrayList<>();
        for (Store store : stores) {
            if (store.getFeatures().contains(getString(R.string.feature_okibook)) && store.getLink(getString(R.string.feature_okibook)) != null) {
                selectedStore.add(store);
            }
        }
        return selectedStore;
    }

    /**
     * Requires both the feature entry and a link, matching the unguarded getUrl in featureClicked
     * case 6.
     */
    public List<Store> filterFoodPanda(List<Store> stores) {

        List<Store> selectedStore = new ArrayList<>();

        for (Store store : stores) {
            if (store.getFeatures().contains(getString(R.string.feature_foodpanda)) && store.getLink(getString(R.string.feature_foodpanda)) != null) {
                selectedStore.add(store);
            }
        }

        return selectedStore;
    }

    /**
     * A null body shows the AjaxStatus error, and a body without a "data" array does nothing.
     * Otherwise, if any queue is active, QueuingActivity opens for the store saved by ajaxQueue;
     * if none is active, a store-closed toast appears.
     */
    public void queueCb(String strUrl, JSONObject jsonObject, AjaxStatus status) {

        AQUtility.debug("queue cb", jsonObject);

        if (jsonObject != null) {
            JSONArray queueArray = jsonObject.optJSONArray("data");

            if (queueArray != null) {
                List<Queue> queues = Data.transform(Queue.class, queueArray);
                List<Queue> activeQueues = new ArrayList<Queue>();

                long cfp = System.currentTimeMillis();

                for (Queue queue : queues) {

                    if (queue.isActive()) {
                        activeQueues.add(queue);

                        // Each active queue with terms overwrites the notes text, so the last one
                        // in the array wins.
                        if (queue.getTnc() != null) {
                            aq.id(R.id.tv_queue_notes).text(queue.getTnc());
                        }
                    }
                }


                if (activeQueues.size() > 0) {
                    Store store = this.store;
                    QueuingActivity.start(this, store, store.getId(), null);
                } else {
                    this.showToast(R.string.store_closed);
                }
            }
        } else {
            this.showToast(status.getError());
        }


    }
}
