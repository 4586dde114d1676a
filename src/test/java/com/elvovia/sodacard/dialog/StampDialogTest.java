/*
 * Walks through the stamp card. The brand page's stamp row shows a dialog with the brand's stamp
 * rule, and its button starts StampActivity for a result with a URL bearing the member's session
 * id. The stamp screen loads that URL. When its page links back to the brand, it finishes with
 * RESULT_OK. Delivering that result to the brand page brings up the +5 points popup.
 */
package com.elvovia.sodacard.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.elvovia.TestSupport;
import com.elvovia.sodacard.AuthHandle;
import com.elvovia.sodacard.Member;
import com.elvovia.sodacard.activity.BrandDetailActivityV2;
import com.elvovia.sodacard.activity.StampActivity;
import com.soda.mobile.android.R;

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

        page.findViewById(R.id.inc_stamp).performClick();
        assertEquals("Get a stamp for every $50 you spend at Sunny Side Cafe.",
                Member.text(BrandDetailDialogTest.dialog(page).getView(), R.id.tv_brand_stamp_desc));
        BrandDetailDialogTest.dialog(page).getView().findViewById(R.id.b_brand_checkin).performClick();
        // The stamp screen is started for a result, so it is read from the for-result queue.
        IntentForResult open = shadowOf(page).getNextStartedActivityForResult();
        String url = open.intent.getStringExtra(StampActivity.URL_KEY);
        assertTrue(url, url.startsWith("http://localhost:8089/stamp.html?sid=" + new AuthHandle().getSid()));

        StampActivity stamp = Robolectric.buildActivity(StampActivity.class, open.intent).setup().get();
        WebView web = (WebView) stamp.findViewById(R.id.wv_detail);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Simulates the stamp page navigating to brand 102's address, which must make the screen
        // finish with RESULT_OK.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:8089/brand/102");
        assertTrue(stamp.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(stamp).getResultCode());

        // The child's result is handed to the brand page by hand, using the intent it was started
        // with.
        shadowOf(page).receiveResult(open.intent, Activity.RESULT_OK, null);
        assertEquals("+5", Member.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_popup_checkin_point_num));
    }
}
