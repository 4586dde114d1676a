package com.elvovia.sodacard;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvovia.TestSupport;
import com.elvovia.base.AGQuery;
import com.elvovia.data.Membership;
import com.elvovia.data.Profile;
import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.activity.BrandDetailActivityV2;
import com.elvovia.sodacard.activity.LaunchActivity;
import com.elvovia.sodacard.activity.NavDrawerActivity;
import com.elvovia.util.PrefUtility;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.soda.mobile.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A signed-in member for the tests: signs in through ProfileManager (Facebook route), acts on the
 * backend with the app's own authenticated requests, and opens home and brand pages the way the app does.
 */
public final class Member {

    private static long count;

    public final String facebookId;

    private Member(String facebookId) {
        this.facebookId = facebookId;
    }

    /** Signs in as a new Facebook member (after the start has its startup data); the stand-in's Facebook login names the same account. */
    public static Member signIn() {
        return signIn("fb-rewards-" + System.nanoTime() + "-" + (++count));
    }

    /** Signs in as a Facebook member (after the start has its startup data) and joins the given brands. */
    public static Member signIn(String fbId, long... brandIds) {
        TestSupport.startupData();
        if (ProfileManager.getDefault().isSignedIn()) ProfileManager.getDefault().logout();
        AtomicReference<Profile> p = new AtomicReference<>();
        ProfileManager.getDefault().signinFb(fbId, "token-" + fbId, p::set);
        TestSupport.waitFor(() -> p.get() != null);
        for (long brandId : brandIds) post("/api/v1/reward/activity.json", "type", "join", "brandId", brandId);
        if (brandIds.length > 0) profile();
        return new Member(fbId);
    }

    /** Signs in as the staff account of the stand-in's data.json. */
    public static void staff() {
        ProfileManager.getDefault().signin("staff@harbournoodle.example", "staff1234", null);
        TestSupport.waitFor(() -> new AuthHandle().isUserVendor());
    }

    /** Posts an activity (join, checkin, redeem ...) as this member; the reply, null when refused. */
    public JSONObject act(Object... kv) {
        return post("/api/v1/reward/activity.json", kv);
    }

    /** Joins the brand and checks in at the station so many times; the app's profile then has them, as after a join. */
    public Member points(long brandId, String station, int checkins) {
        act("type", "join", "brandId", brandId);
        for (int i = 0; i < checkins; i++) act("type", "checkin", "deviceId", station);
        profile();
        return this;
    }

    /** The profile as the server has it now. */
    public static Profile profile() {
        final AtomicReference<Profile> p = new AtomicReference<Profile>();
        ProfileManager.getDefault().refresh(p::set);
        TestSupport.waitFor(() -> p.get() != null);
        return p.get();
    }

    /** The brand's page as the member's card opens it, once the brand has loaded. */
    public BrandDetailActivityV2 brandPage(long brandId, boolean showReferral) {
        Membership ms = profile().getMembership(brandId);
        Intent intent = new Intent().putExtra("brand", ms.getBrand()).putExtra("membership", ms).putExtra("showReferral", showReferral);
        final BrandDetailActivityV2 page = Robolectric.buildActivity(BrandDetailActivityV2.class, intent).setup().get();
        TestSupport.waitFor(() -> page.findViewById(R.id.ll_merchant_controls).getVisibility() == View.VISIBLE);
        return page;
    }

    /** The home screen with the drawer's section opened by a tap on its row. */
    public static NavDrawerActivity section(NavDrawerActivity.MenuData menu) {
        final NavDrawerActivity home = Robolectric.buildActivity(NavDrawerActivity.class).setup().get();
        final RecyclerView rows = (RecyclerView) home.findViewById(R.id.rv_nav_drawer);
        TestSupport.waitFor(() -> rows.findViewHolderForAdapterPosition(menu.ordinal()) != null);
        rows.findViewHolderForAdapterPosition(menu.ordinal()).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** An authenticated form POST; a JSONObject as the only value is sent as a JSON body. */
    public static JSONObject post(String path, Object... kv) {
        return send(path, kv);
    }

    /** An authenticated GET. */
    public static JSONObject get(String path) {
        return send(path, null);
    }

    /** Sends the request (a GET without values) and waits for its reply. */
    private static JSONObject send(String path, Object[] kv) {
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        AtomicReference<AjaxStatus> done = new AtomicReference<>();
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus s) {
                reply.set(json);
                done.set(s);
            }
        };
        AGQuery aq = (AGQuery) new AGQuery(RuntimeEnvironment.getApplication()).auth(new AuthHandle());
        String url = PrefUtility.getSecure() + path;
        if (kv == null) {
            aq.ajax(url, JSONObject.class, cb);
        } else if (kv.length == 1) {
            aq.post(url, (JSONObject) kv[0], JSONObject.class, cb);
        } else {
            Map<String, Object> params = new HashMap<>();
            for (int i = 0; i < kv.length; i += 2) params.put((String) kv[i], kv[i + 1]);
            aq.ajax(url, params, JSONObject.class, cb);
        }
        TestSupport.waitFor(() -> done.get() != null);
        return reply.get();
    }

    /** The launcher's start screen hands a signed-in member over to home. */
    public static ActivityController<NavDrawerActivity> home() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        return Robolectric.buildActivity(NavDrawerActivity.class, TestSupport.started(launch, NavDrawerActivity.class)).setup();
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v == null || v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** The direct child of a list that shows the given text. */
    public static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (withText(list.getChildAt(i), text) != null) return list.getChildAt(i);
        return null;
    }

    /** The row at the position once the list is laid out. */
    public static View row(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of the text view with the id under root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The first visible view under root whose text is the given one. */
    public static View withText(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
