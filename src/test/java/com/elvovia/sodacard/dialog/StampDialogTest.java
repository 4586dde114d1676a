package com.elvovia.sodacard.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import com.elvovia.TestSupport;
import com.elvovia.manager.StartupManager;
import com.elvovia.sodacard.AuthHandle;
import com.elvovia.sodacard.Member;
import com.elvovia.sodacard.activity.BrandDetailActivityV2;
import com.elvovia.sodacard.activity.StampActivity;
import com.soda.mobile.android.R;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StampDialogTest {

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    @Test
    public void theStampCardPageReturnsToTheBrandWithTheStampPoints() {
        BrandDetailActivityV2 page = Member.signIn().points(102, "st-303", 0).brandPage(102, false);
        final AtomicReference<JSONObject> startup = new AtomicReference<JSONObject>();
        StartupManager.getDefault().check(page, startup::set);
        TestSupport.waitFor(() -> startup.get() != null);

        page.findViewById(R.id.inc_stamp).performClick();
        assertEquals("Get a stamp for every $50 you spend at Sunny Side Cafe.",
                ((TextView) BrandDetailDialogTest.dialog(page).getView().findViewById(R.id.tv_brand_stamp_desc)).getText().toString());
        BrandDetailDialogTest.dialog(page).getView().findViewById(R.id.b_brand_checkin).performClick();
        IntentForResult open = shadowOf(page).getNextStartedActivityForResult();
        String url = open.intent.getStringExtra(StampActivity.URL_KEY);
        assertTrue(url, url.startsWith("http://localhost:8089/stamp.html?sid=" + new AuthHandle().getSid()));

        StampActivity stamp = Robolectric.buildActivity(StampActivity.class, open.intent).setup().get();
        WebView web = (WebView) stamp.findViewById(R.id.wv_detail);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:8089/brand/102");
        assertTrue(stamp.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(stamp).getResultCode());

        shadowOf(page).receiveResult(open.intent, Activity.RESULT_OK, null);
        assertEquals("+5", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_popup_checkin_point_num)).getText().toString());
    }
}
