/*
 * Runs the home loyalty screen: three tabs in a ViewPager (my stores, nearby, rewards), a
 * proximity scan that triggers check-ins, a banner for an open order and a queue-ticket counter in
 * the toolbar. onResume starts a timed scan and fetches the open order and queue tickets, and
 * onPause stops the scan. refreshUI is paired with the 2000 ms interval from getUIRefreshInterval;
 * it syncs the scan button with the scanner state and, if a scan is running, acts on the first
 * nearby station. The checkinBusy flag is shared by the refresh, the join screen result and the
 * check-in callback, so that only one check-in flow runs at a time.
 */
package com.elvovia.sodacard.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvovia.base.data.Data;
import com.elvovia.data.Brand;
import com.elvovia.data.Membership;
import com.elvovia.data.Order;
import com.elvovia.data.Station;
import com.elvovia.data.Ticket;
import com.elvovia.manager.ConnectivityManager;
import com.elvovia.manager.ProfileManager;
import com.elvovia.manager.SodaProximityManager;
import com.elvovia.proximity.ProximityManager;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.MainApplication;
import com.elvovia.sodacard.activity.BrandDetailActivityV2;
import com.elvovia.sodacard.activity.NavDrawerActivity;
import com.elvovia.sodacard.activity.NewWelcomeJoinActivity;
import com.elvovia.sodacard.activity.OrderDetailActivity;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.sodacard.interfaces.AutoCheckinInterface;
import com.elvovia.sodacard.interfaces.ToolbarChangeListener;
import com.elvovia.ui.SignalImage;
import com.elvovia.util.AlertUtil;
import com.elvovia.util.DateUtil;
import com.elvovia.util.StringUtil;
import com.elvovia.util.TrackerUtil;
import com.elvovia.util.ViewUtil;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.readystatesoftware.viewbadger.BadgeView;
import com.soda.mobile.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoyaltyTabFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    /**
     * Argument keys written by newInstance and read back in setupViewPager.
     */
    public static String INSTANT_GIFTS_KEY = "showInstantGiftDirectly";
    public static String PAGE_POSITION = "page.position";
    /**
     * True while a join screen or check-in request is outstanding. refreshUI starts no new
     * check-in until onActivityResult or checkinCb clears it.
     */
    private boolean checkinBusy = false;
    private boolean showInstantGiftDirectly = false;
    /**
     * Request code for the join screen; when its result arrives, checkinBusy is released whatever
     * the result code is.
     */
    private static int CHECK_BUS_CODE = 100;
    private ToolbarChangeListener toolbarCalllBack;
    private SodaProximityManager spm;
    private AutoCheckinInterface autoCheckinInterface;
    private TextView tvAction;
    private SignalImage signalButton;
    private ConnectivityManager connectivityManager;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private int pagePosition = 0;
    private TextView tvQueueCounter;
    private MenuItem queueItem;
    private BadgeView badge;
    /**
     * Scan length in milliseconds (20 seconds), used by onResume and scanClicked.
     */
    private long SCAN_DURATION = 20000;
    /**
     * While true, onResume does not start a scan; the Bluetooth-enable result resets it to false.
     */
    private boolean userDialog = false;

    private MembershipListFragment membershipListFragment;
    private RewardsListFragment rewardsListFragment;
    private CreditCardFragment creditCardFragment;
    private NearbyFragment2 nearbyFragment;
    private Station currentStation = null;

    /**
     * 5 * 60 * 1000 = 300000 ms, passed to canCheckinWithDuration for stations whose brand the
     * user is already a member of.
     */
    private long CHECKIN_INTERVAL = 5 * 60 * 1000;
    private Adapter adapter;

    /**
     * Order data
     */
    private Order currentOrder;

    private static boolean DEBUG_CHECKIN = true;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement both ToolbarChangeListener and AutoCheckinInterface, so
        // a host missing either one fails at attach time rather than later.
        try {
            toolbarCalllBack = (ToolbarChangeListener) activity;
            autoCheckinInterface = (AutoCheckinInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ToolbarChangeListener");
        }
    }

    /**
     * Stores the options in the arguments bundle, so they are still there when the fragment is
     * re-created. The position is used only when showInstantGift is true.
     */
    public static LoyaltyTabFragment newInstance(boolean showInstantGift, int position) {
        LoyaltyTabFragment fragment = new LoyaltyTabFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(INSTANT_GIFTS_KEY, showInstantGift);
        bundle.putInt(PAGE_POSITION, position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void init() {
        toolbarCalllBack.changeTitle(getResources().getString(R.string.title_home));
        spm = SodaProximityManager.getDefault(MainApplication.getContext());
        connectivityManager = ConnectivityManager.getDefault(act);
        // Registers this fragment with the connectivity manager, whose showPrompt is called on
        // every refreshUI.
        connectivityManager.setFragment(this);

        setHasOptionsMenu(true);

        // AQuery finds the handler by its name, so orderClicked must stay public and take a single
        // View.
        aq.id(R.id.btn_exist_order).clicked(this, "orderClicked");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The scan is skipped while waiting on a user dialog; the Bluetooth-enable result restarts
        // it instead.
        if (spm != null && !userDialog) {
            spm.startScan(SCAN_DURATION);
        }

        // The order banner and the queue counter are fetched again on each resume, so they show
        // changes made on other screens.
        checkExistOrder();
        ajaxQueue();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (spm != null) {
            spm.stopScan();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_home, menu);

        // tvAction and signalButton exist only after the menu is created, which is why refreshUI
        // checks signalButton for null first.
        View v = menu.findItem(R.id.action_scanning).getActionView();
        queueItem = menu.findItem(R.id.action_queue);
        aq2.recycle(v).id(R.id.ll_loyalty_action).clicked(this, "scanClicked");
        tvAction = aq2.id(R.id.tv_loyalty_action).getTextView();
        signalButton = (SignalImage) aq2.id(R.id.signal).getView();
        // Replaces the queue item's action view with a custom layout so the counter text can be
        // set. queueCb checks queueItem for null because its response may arrive before the menu
        // exists.
        MenuItemCompat.setActionView(queueItem, R.layout.action_queue);
        View notification = MenuItemCompat.getActionView(queueItem);
        tvQueueCounter = (TextView) notification.findViewById(R.id.tv_queue_count);
        aq2.recycle(notification).id(R.id.rl_home_queue).clicked(this, "queueClicked");
        String email = ProfileManager.getDefault().getProfile().getEmail();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The cast means the host must be a NavDrawerActivity for the queue item to work.
        if (item.getItemId() == R.id.action_queue) {
            ((NavDrawerActivity) act).showFragment(NavDrawerActivity.MenuData.MYQUEUE);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AQUtility.debug("loyalty tab fragment on result");
        // When the Bluetooth-enable request returns, the scan restarts through the overload
        // without a duration. When the join screen returns, it only frees the check-in lock.
        if (requestCode == ProximityManager.REQUEST_ENABLE_BT) {
            userDialog = false;
            spm.startScan();
        } else if (requestCode == CHECK_BUS_CODE) {
            checkinBusy = false;
            AQUtility.debug("is checkin busy? ", checkinBusy);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    private void checkExistOrder() {
        ajaxExistOrder();
    }

    private void ajaxExistOrder() {
        // The group id is fixed in the query string; the response goes to ajaxExistOrderCb.
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/menu/order.json?groupId=1000");
        aq.auth(ah).get(url, null, JSONObject.class, this, "ajaxExistOrderCb");
    }

    /**
     * currentOrder is cleared first, so it stays null unless the first order in "data" has not
     * expired. Any other orders in the array are ignored.
     */
    public void ajaxExistOrderCb(String url, JSONObject json, AjaxStatus status) {
        AQUtility.debug("existing order cb", json);
        currentOrder = null;
        if (json != null) {
            JSONArray jarray = json.optJSONArray("data");
            if (jarray != null && jarray.length() > 0) {
                Order order = Data.transform(Order.class, jarray).get(0);
                // An expired order only shows an alert and is not tagged on the banner or kept as
                // currentOrder.
                if (DateUtil.isDateExpired(order.getExpire()))
                    AlertUtil.showAlert(act, getString(R.string.title_notice), getString(R.string.your_order_items_are_expired));
                else {
                    aq.id(R.id.rl_exist_order).visible();
                    // The order is tagged on the button so that orderClicked can read it back from
                    // the clicked view.
                    aq.id(R.id.btn_exist_order).tag(order);
                    currentOrder = order;
                }
            } else {
                aq.id(R.id.rl_exist_order).gone();
            }
        } else {
            // A null response means the request failed; its error is toasted and the banner is
            // left as it was.
            act.showToast(status.getError());
        }
    }

    /**
     * Null until ajaxExistOrderCb has found an order that has not expired.
     */
    public Order getCurrentOrder() {
        return currentOrder;
    }

    /**
     * The existing-order banner opens the order tagged on it by ajaxExistOrderCb.
     */
    public void orderClicked(View view) {
        OrderDetailActivity.start(act, (Order) view.getTag());
    }

    public void scanClicked(View view) {
        AQUtility.debug("scan clicked");
        // When idle, a press starts the animation and a 20-second scan. A press while the button
        // is animating or a scan is running hands off to the host's autoCheckin instead.
        if (!signalButton.isAnimating() && !spm.isScanning()) {
            signalButton.startAnimation();
            spm.startScan(SCAN_DURATION);
        } else {
            autoCheckinInterface.autoCheckin();
        }
    }

    public void queueClicked(View view) {
        AQUtility.debug("queue clicked");
        ((NavDrawerActivity) act).showFragment(NavDrawerActivity.MenuData.MYQUEUE);
    }

    @Override
    protected void refreshUI() {
        try {
            // Any exception from the prompt is swallowed so that the rest of the refresh still
            // runs.
            connectivityManager.showPrompt();
        } catch (Exception e) {

        }
        if (signalButton != null && spm != null) {
            if (spm.isScanning()) {
                tvAction.setText(R.string.scan_state_scanning_button);
                signalButton.startAnimation();
            } else {
                tvAction.setText(R.string.idle_state_scanning_button);
                signalButton.stopAnimation();
            }
        }
        // Only the first station in the nearby list is considered on each refresh.
        if (spm.isScanning() && !checkinBusy) {
            List<Station> stations = spm.getNearbyStations();
            AQUtility.debug("nearby stations", stations.size());
            if (stations.size() > 0) {
                Station beacon = stations.get(0);
                // With no membership for the station's brand, the join screen opens if canCheckin
                // allows it. With a membership, the check-in request is sent directly, but only
                // while the activity has window focus and the 300000 ms interval check passes.
                if (ProfileManager.getDefault().getProfile().getMembership(beacon.getBrandId()) == null) {
                    if (beacon.canCheckin()) {
                        // The lock is set before the screen starts, so the next refresh, about 2
                        // seconds later, cannot open the screen a second time.
                        checkinBusy = true;
                        Intent intent = new Intent(act, NewWelcomeJoinActivity.class);
                        intent.putExtra("station", beacon);
                        startActivityForResult(intent, CHECK_BUS_CODE);
                    }
                } else if (act.hasWindowFocus()) {
                    if (beacon.canCheckinWithDuration(CHECKIN_INTERVAL)) {
                        checkinBusy = true;
                        ajaxCheckin(beacon);
                    }
                }
            }
        }
    }

    private void ajaxCheckin(Station station) {
        if (station == null)
            return;
        // Kept so that checkinCb can apply the response to this station; a later check-in
        // overwrites it.
        currentStation = station;
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/reward/activity.json");
        Map<String, Object> params = new HashMap<String, Object>();
        // Identifies the station's device and its type to the server, with the activity type fixed
        // as "checkin".
        params.put("deviceId", station.getDeviceId());
        params.put("type", "checkin");
        params.put("deviceType", station.getType());
        AQUtility.debug("checkin params", params);
        aq.auth(ah).ajax(url, params, JSONObject.class, this, "checkinCb");
    }

    /**
     * Reads the activity from "data" and the membership from "membership". It then records the
     * points on the station, updates and refreshes the profile, shows the points popup and logs a
     * tracking event. checkinBusy is released at the end whatever the outcome.
     */
    public void checkinCb(String url, JSONObject json, AjaxStatus status) {
        AQUtility.debug("checkinCb", json);
        if (json != null) {
            if (currentStation != null) {
                com.elvovia.data.Activity activity = new com.elvovia.data.Activity(json.optJSONObject("data"));
                Membership membership = Data.transform(Membership.class, json.optJSONObject("membership"));
                AQUtility.debug(membership);
                currentStation.checkIn(membership.getPoints(), getString(R.string.checkin_type_auto));

                ProfileManager pm = ProfileManager.getDefault();
                pm.update(membership);
                pm.refresh();
                showCheckinPopup(currentStation.getBrand(), membership, activity);

                String event_action_name = getString(R.string.event_action_checkin_from_beacon);
                // Devices below API 18 (JELLY_BEAN_MR2) log the check-in as coming from wifi;
                // newer ones log it as coming from a beacon. The store id is sent as the event
                // label.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    event_action_name = getString(R.string.event_action_checkin_from_wifi);
                }
                TrackerUtil.trackEvent(getString(R.string.event_category_engage), event_action_name, currentStation.getStoreId() + "");
            }
        } else {
            act.showToast(status.getError());
        }

        checkinBusy = false;
    }

    private void showCheckinPopup(final Brand finalBrand, final Membership finalMembership, final com.elvovia.data.Activity activity) {
        // The points popup stays up for AlertUtil.DIALOG_TIMEOUT. Then it opens the brand detail
        // screen (if the fragment is still on screen) and dismisses itself.
        final Dialog dialog = AlertUtil.showPopupPoint(getActivity(), activity.getPoints());
        dialog.show();

        // A new Handler binds to the looper of the current thread, so the delayed run happens on
        // that same thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                AQUtility.debug("found brand");
                if (isAdded()) proceedToBrandDetailView(finalBrand, finalMembership);
                dialog.dismiss();
            }
        }, AlertUtil.DIALOG_TIMEOUT);
    }

    /**
     * The detail screen gets the brand, the membership, and showReferral set to true.
     */
    private void proceedToBrandDetailView(Brand brand, Membership membership) {
        Intent intent = new Intent(act, BrandDetailActivityV2.class);
        intent.putExtra("brand", brand);
        intent.putExtra("membership", membership);
        intent.putExtra("showReferral", true);
        startActivity(intent);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViewPager();
    }

    /**
     * If reading the arguments throws, the exception is only logged and the fields keep their
     * defaults of false and 0.
     */
    private void setupViewPager() {
        try {
            showInstantGiftDirectly = getArguments().getBoolean(INSTANT_GIFTS_KEY, false);
            pagePosition = getArguments().getInt(PAGE_POSITION, 0);
            AQUtility.debug("direct to instant", "1 ** " + showInstantGiftDirectly);
        } catch (Exception ex) {
            AQUtility.debug(ex);
        }

        viewPager = (ViewPager) aq.id(R.id.viewpager).getView();

        View tabBadgeView = aq.id(R.id.view_rewards_bubble).getView();

        // This badge is attached to the rewards bubble view; showRewardsCount writes to it.
        badge = new BadgeView(act, tabBadgeView);
        badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);

        membershipListFragment = new MembershipListFragment();
        rewardsListFragment = new RewardsListFragment();
        creditCardFragment = new CreditCardFragment();
        nearbyFragment = new NearbyFragment2();

        setTargetFragment(membershipListFragment, 0);
        setTargetFragment(rewardsListFragment, 2);
        setTargetFragment(nearbyFragment, 1);

        // The child fragment manager is used because the pages are nested inside this fragment.
        // The order of addFragment sets the tab indices: 0 is my stores, 1 is nearby and 2 is
        // rewards, and pagePosition refers to these.
        adapter = new Adapter(getChildFragmentManager());
        adapter.addFragment(membershipListFragment, getString(R.string.my_stores_fragment_title));
        adapter.addFragment(nearbyFragment, getString(R.string.nearby_fragment_title));
        adapter.addFragment(rewardsListFragment, getString(R.string.rewards_fragment_title));
        viewPager.setAdapter(adapter);
        // With three pages, a limit of 4 keeps every page alive instead of destroying and
        // re-creating them as the user swipes.
        viewPager.setOffscreenPageLimit(4);
        tabLayout = (TabLayout) aq.id(R.id.tl_loyalty).getView();
        // setupWithViewPager builds the tabs from getPageTitle, so the font is changed only after
        // that, when the tab views exist.
        tabLayout.setupWithViewPager(viewPager);
        ViewUtil.changeFontInViewGroup(tabLayout, "fonts/Roboto-Light.ttf");
        if (showInstantGiftDirectly) {
            AQUtility.debug("direct to instant", showInstantGiftDirectly);
            AQUtility.debug("direct to instant", pagePosition);
            switchTabPosition(pagePosition);
        }

        viewPager.addOnPageChangeListener(this);
    }


    /**
     * Follows getParentFragment upward recursively and returns the top-most fragment, or the
     * argument itself if it has no parent.
     */
    public static Fragment getRootParentFragment(Fragment fragment) {
        final Fragment parent = fragment.getParentFragment();
        return parent == null ? fragment : getRootParentFragment(parent);
    }

    /**
     * Gives every tab the custom view from getTabView. Tab 2 (rewards) also gets a new badge,
     * which replaces the one created in setupViewPager.
     */
    public void setupTabLayout(TabLayout tab) {

        for (int i = 0; i < tab.getTabCount(); i++) {
            AQUtility.debug("tabcount", tab.getTabCount());
            TabLayout.Tab tablayout = tab.getTabAt(i);
            tablayout.setCustomView(adapter.getTabView(i));

            if (i == 2) {
                TextView tabBadgeView = (TextView) tablayout.getCustomView().findViewById(R.id.tv_tab_badge);
                badge = new BadgeView(act, tabBadgeView);
                badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
            }

        }
    }

    /**
     * Only positive counts change the badge, so a zero leaves whatever was shown before. For
     * example, 5 is formatted by formatToNumberLetter and then shown.
     */
    public void showRewardsCount(int unredeemedRewards) {
        if (unredeemedRewards > 0) {
            badge.setText(StringUtil.formatToNumberLetter(unredeemedRewards));
            badge.show();
        }
    }

    /**
     * Posting waits until the ViewPager has processed its pending work, so the tabs exist. The
     * position must lie within the tab count (0 to 2), because getTabAt returns null outside that
     * range.
     */
    public void switchTabPosition(final int position) {
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.getTabAt(position).select();
                AQUtility.debug("Viewpager position", viewPager.getCurrentItem());
            }

        });
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        int count = adapter.getCount();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Holds the pages and their titles in two parallel lists, matched by index, and getItem
     * returns the same instance each time.
     */
    private class Adapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<Fragment>();
        private final List<String> mFragmentTitles = new ArrayList<String>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            mFragments.add(fragment);
            mFragmentTitles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitles.get(position);
        }

        /**
         * Inflates the tab layout, sets its title from the titles list and marks position 0 as
         * selected so the first tab starts highlighted.
         */
        public View getTabView(int position) {
            View v = LayoutInflater.from(act).inflate(R.layout.view_tab, null);
            TextView tv = (TextView) v.findViewById(R.id.tv_tab_title);
            ImageView iv = (ImageView) v.findViewById(R.id.iv_tab_icon);
            tv.setText(mFragmentTitles.get(position));
            if (position == 0) {
                v.setSelected(true);
            }
            return v;
        }
    }

    /**
     * Queue
     */

    private void ajaxQueue() {
        // Asks for tickets with their brand, store and member fields for the fixed group; the
        // response goes to queueCb.
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/queue/ticket.json?fields=brand,store,member&groupId=1000");
        aq.auth(ah).ajax(url, JSONObject.class, this, "queueCb");
    }

    /**
     * Shows the queue item with the ticket count when there is at least one ticket (for example, 3
     * tickets show "3") and hides it when there are none. Nothing changes while the menu has not
     * been created yet.
     */
    public void queueCb(String url, JSONObject jo, AjaxStatus status) {
        AQUtility.debug("queue cb", jo);
        if (jo != null) {
            List tickets = Data.transform(Ticket.class, jo.optJSONArray("data"));
            if (tickets.size() > 0) {
                if (queueItem != null) {
                    queueItem.setVisible(true);
                    tvQueueCounter.setText(tickets.size() + "");
                }
            } else if (queueItem != null) {
                queueItem.setVisible(false);
            }
        } else {
            act.showToast(status.getError());
        }
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_loyalty_tab;
    }

    @Override
    protected int getUIRefreshInterval() {
        // Refresh interval in milliseconds, paired with refreshUI.
        return 2000;
    }

    /**
     * Must be called after setupViewPager, since that is where membershipListFragment is created;
     * it asks that page to reload with true.
     */
    public void reloadMembership() {
        membershipListFragment.loadMembership(true);
    }
}
