package com.elvovia.sodacard;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvovia.TestSupport;
import com.elvovia.base.AGQuery;
import com.elvovia.data.Membership;
import com.elvovia.data.Profile;
import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.activity.BrandDetailActivityV2;
import com.elvovia.sodacard.activity.NavDrawerActivity;
import com.elvovia.util.PrefUtility;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.soda.mobile.android.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A member for the points and rewards tests: signed in with Facebook through the app's ProfileManager. */
public final class Member {

    private static long count;

    public final String facebookId = "fb-rewards-" + System.nanoTime() + "-" + (++count);

    /** Signs in as a new Facebook member; the stand-in's Facebook login names the same account. */
    public static Member signIn() {
        Member m = new Member();
        if (ProfileManager.getDefault().isSignedIn()) ProfileManager.getDefault().logout();
        final AtomicReference<Profile> p = new AtomicReference<Profile>();
        ProfileManager.getDefault().signinFb(m.facebookId, "token-" + m.facebookId, p::set);
        TestSupport.waitFor(() -> p.get() != null);
        return m;
    }

    /** Posts an activity (join, checkin, redeem ...) as this member; the reply, null when refused. */
    public JSONObject act(Object... kv) {
        Map<String, Object> params = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) params.put((String) kv[i], kv[i + 1]);
        final AtomicReference<AjaxStatus> done = new AtomicReference<AjaxStatus>();
        final AtomicReference<JSONObject> reply = new AtomicReference<JSONObject>();
        new AGQuery(RuntimeEnvironment.getApplication()).auth(new AuthHandle()).ajax(
                PrefUtility.getSecure() + "/api/v1/reward/activity.json", params, JSONObject.class,
                new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject json, AjaxStatus s) {
                        reply.set(json);
                        done.set(s);
                    }
                });
        TestSupport.waitFor(() -> done.get() != null);
        return reply.get();
    }

    /** Joins the brand and checks in at the station so many times; the app's profile then has them, as after a join. */
    public Member points(long brandId, String station, int checkins) {
        act("type", "join", "brandId", brandId);
        for (int i = 0; i < checkins; i++) act("type", "checkin", "deviceId", station);
        profile();
        return this;
    }

    /** The profile as the server has it now. */
    public Profile profile() {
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
}
