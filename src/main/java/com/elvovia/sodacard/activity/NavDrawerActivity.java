package com.elvovia.sodacard.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.elvovia.data.Brand;
import com.elvovia.data.Offer;
import com.elvovia.data.Profile;
import com.elvovia.manager.LinkManager;
import com.elvovia.manager.ProfileManager;
import com.elvovia.proximity.BeaconRangeService;
import com.elvovia.sodacard.BaseActivity;
import com.elvovia.sodacard.MainApplication;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.sodacard.dialog.ReceivedGiftDialog;
import com.elvovia.sodacard.fragment.AboutFragment;
import com.elvovia.sodacard.fragment.HelpFragment;
import com.elvovia.sodacard.fragment.HistoryFragment;
import com.elvovia.sodacard.fragment.HowToUseFragment;
import com.elvovia.sodacard.fragment.InboxFragment;
import com.elvovia.sodacard.fragment.LoyaltyTabFragment;
import com.elvovia.sodacard.fragment.MyTicketListFragment;
import com.elvovia.sodacard.fragment.PromotionsFragment;
import com.elvovia.sodacard.interfaces.AutoCheckinInterface;
import com.elvovia.sodacard.interfaces.ToolbarChangeListener;
import com.elvovia.ui.DataRecyclerViewAdapter;
import com.elvovia.ui.DrawerItem;
import com.elvovia.util.PrefUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main screen: a toolbar and a navigation drawer whose rows switch the page below, home first.
 */
public class NavDrawerActivity extends BaseActivity implements ToolbarChangeListener, AutoCheckinInterface {

    /** Result code of ProfileActivity when the member signs out. */
    public static final int LOGOUT_CODE = 1;
    public static final int PROMO_REQUEST_CODE = 2;
    private static final int PROFILE_REQUEST_CODE = 3;
    private static final long SURVEY_INTERVAL = 24 * 60 * 60 * 1000L;

    private static final String GIFT_TYPE = "gift";
    private static final String GIFTS_SHOWN_KEY = "gift.received.shown";

    public enum MenuData {
        HOME(R.drawable.ic_nav_drawer_home, R.string.title_home),
        MYQUEUE(R.drawable.ic_nav_drawer_queue, R.string.title_my_queuing),
        INBOX(R.drawable.ic_nav_drawer_inbox, R.string.title_inbox),
        HISTORY(R.drawable.ic_nav_drawer_history, R.string.title_history),
        PROMOTIONS(R.drawable.ic_nav_drawer_promotions, R.string.title_promotion_code),
        PROFILE(R.drawable.ic_nav_drawer_profile, R.string.nav_drawer_profile),
        HOW_TO_USE(R.drawable.ic_nav_drawer_how_to_use, R.string.about_menu_how_to),
        HELP(R.drawable.ic_nav_drawer_help, R.string.title_help),
        ABOUT(R.drawable.ic_nav_drawer_about, R.string.title_about_soda);

        private final int iconId, titleId;

        MenuData(int iconId, int titleId) {
            this.iconId = iconId;
            this.titleId = titleId;
        }
    }

    private DrawerLayout drawerLayout;
    private DrawerAdapter drawerAdapter;
    private List<DrawerItem> drawerItems = new ArrayList<DrawerItem>();
    private MenuData current;

    @Override
    protected int getLayout() {
        return R.layout.activity_nav_drawer;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.nav_drawer_open, R.string.nav_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                ajaxQueue();
            }
        };
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        for (MenuData m : MenuData.values()) {
            String title = getString(m.titleId);
            // The queue row always shows how many tickets the member holds.
            drawerItems.add(m == MenuData.MYQUEUE ? new DrawerItem(m.iconId, title, 0) : new DrawerItem(m.iconId, title));
        }
        RecyclerView rv = (RecyclerView) findViewById(R.id.rv_nav_drawer);
        rv.setLayoutManager(new LinearLayoutManager(this));
        drawerAdapter = new DrawerAdapter();
        rv.setAdapter(drawerAdapter);
        drawerAdapter.setData(drawerItems);

        if (savedInstanceState == null) showFragment(MenuData.HOME);
        handleExtras(getIntent());

        // The profile survey is offered at home until done, a day after the start page or its last start.
        ProfileManager pm = ProfileManager.getDefault();
        if (savedInstanceState == null && !pm.isSurveyed() && System.currentTimeMillis() - pm.getLastSurvey() >= SURVEY_INTERVAL) {
            startActivity(new Intent(this, ProfileSurveyActivity.class));
        }

        // A signed-in member's device takes pushes: GCM registration and the channel; and nearby beacons.
        MainApplication.getApp().registerPush();
        MainApplication.getApp().checkChannelConnection();
        BeaconRangeService.start(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleExtras(intent);
    }

    /**
     * Extras of the notifications and of the start screen: a push link, a nearby-brand alert or
     * the nearby tab.
     */
    private void handleExtras(Intent intent) {
        String push = intent.getStringExtra(WelcomeActivity.PUSH_MESSAGE);
        if (push != null) {
            intent.removeExtra(WelcomeActivity.PUSH_MESSAGE);
            try {
                LinkManager.getDefault().redirect(new JSONObject(push));
            } catch (Exception e) {
                AQUtility.report(e);
            }
        }

        Brand brand = (Brand) intent.getSerializableExtra("brand");
        if (intent.getBooleanExtra("fromAlert", false) && brand != null) {
            intent.removeExtra("fromAlert");
            Profile profile = ProfileManager.getDefault().getProfile();
            Intent detail = new Intent(this, BrandDetailActivityV2.class);
            detail.putExtra("brand", brand);
            if (profile != null) detail.putExtra("membership", profile.getMembership(brand.getId()));
            startActivity(detail);
        }

        if (intent.getBooleanExtra("toNearby", false)) {
            intent.removeExtra("toNearby");
            show(MenuData.HOME, LoyaltyTabFragment.newInstance(true, 1));
        }
    }

    public void showFragment(MenuData menu) {
        drawerLayout.closeDrawer(GravityCompat.START);
        Fragment fragment;
        switch (menu) {
            case MYQUEUE:
                fragment = new MyTicketListFragment();
                break;
            case INBOX:
                fragment = InboxFragment.newInstance();
                break;
            case HISTORY:
                fragment = new HistoryFragment();
                break;
            case PROMOTIONS:
                fragment = PromotionsFragment.newInstance(false);
                break;
            case PROFILE:
                startActivityForResult(new Intent(this, ProfileActivity.class), PROFILE_REQUEST_CODE);
                return;
            case HOW_TO_USE:
                fragment = new HowToUseFragment();
                break;
            case HELP:
                fragment = new HelpFragment();
                break;
            case ABOUT:
                fragment = new AboutFragment();
                break;
            default:
                fragment = LoyaltyTabFragment.newInstance(false, 0);
                break;
        }
        show(menu, fragment);
    }

    private void show(MenuData menu, Fragment fragment) {
        current = menu;
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_nav_drawer_content, fragment).commit();
    }

    public void drawerItemClicked(View view) {
        showFragment((MenuData) view.getTag());
    }

    /**
     * Shows the gift dialog for gifts received from friends, once per gift.
     */
    public void showReferral(List<Offer> offers) {
        List<String> shown = PrefUtility.getListStr(GIFTS_SHOWN_KEY, null);
        if (shown == null) shown = new ArrayList<String>();
        List<Offer> gifts = new ArrayList<Offer>();
        for (Offer offer : offers) {
            if (GIFT_TYPE.equals(offer.getType()) && !offer.isUsed() && offer.getId() != null && !shown.contains(offer.getId())) {
                gifts.add(offer);
            }
        }
        if (gifts.isEmpty()) return;

        ReceivedGiftDialog.newInstance(null, gifts).show(getSupportFragmentManager(), "received.gift");
        for (Offer gift : gifts) shown.add(gift.getId());
        PrefUtility.put(GIFTS_SHOWN_KEY, shown);
    }

    @Override
    public void changeTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * The home scan button asks for a check-in while a scan runs: the check-in points page.
     */
    @Override
    public void autoCheckin() {
        startActivity(new Intent(this, StationListActivity.class));
    }

    private void ajaxQueue() {
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/queue/ticket.json?fields=brand,store,member&groupId=1000");
        aq.auth(ah).ajax(url, JSONObject.class, this, "queueCb");
    }

    public void queueCb(String url, JSONObject jo, AjaxStatus status) {
        if (jo == null) return;
        JSONArray tickets = jo.optJSONArray("data");
        drawerItems.get(MenuData.MYQUEUE.ordinal()).setQuantity(tickets == null ? 0 : tickets.length());
        drawerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PROFILE_REQUEST_CODE && resultCode == LOGOUT_CODE) {
            Intent intent = new Intent(this, WelcomeActivity.class);
            intent.putExtra(WelcomeActivity.LOGOUT, true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        } else if (requestCode == PROMO_REQUEST_CODE) {
            // Back from the reward or brand a promotion code granted: home shows it.
            showFragment(MenuData.HOME);
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (current != null && current != MenuData.HOME) {
            showFragment(MenuData.HOME);
        } else {
            super.onBackPressed();
        }
    }

    private class DrawerAdapter extends DataRecyclerViewAdapter<DrawerItem> {

        @Override
        protected int getItemLayout() {
            return R.layout.list_item_nav_drawer;
        }

        @Override
        protected void initView(View view) {
            aq2.recycle(view).clicked(NavDrawerActivity.this, "drawerItemClicked");
        }

        @Override
        protected void drawView(View view, int position) {
            DrawerItem item = get(position);
            view.setTag(MenuData.values()[position]);
            aq2.recycle(view);
            aq2.id(R.id.iv_nav_drawer_icon).image(item.getIconId());
            aq2.id(R.id.tv_nav_drawer_title).text(item.getTitle());
            if (item.isShowQuantity()) {
                aq2.id(R.id.tv_nav_drawer_quantity).visible().text(String.valueOf(item.getQuantity()));
            } else {
                aq2.id(R.id.tv_nav_drawer_quantity).gone();
            }
        }
    }
}
