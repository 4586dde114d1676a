/*
 * Checks that a brand page opened right after a check-in shows the referral dialog. Its share row
 * starts a chooser that wraps a text intent naming the brand and holding a gift link.
 */
package com.elvovia.sodacard.dialog;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elvovia.TestSupport;
import com.elvovia.sodacard.Member;
import com.elvovia.sodacard.activity.BrandDetailActivityV2;
import com.soda.mobile.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReferralDialogTest {

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    @Test
    public void afterACheckinTheBrandPageOffersToShareAReferralLink() {
        final BrandDetailActivityV2 page = Member.signIn().points(101, "st-301", 1).brandPage(101, true);

        BrandDetailDialogTest.dialog(page).getView().findViewById(R.id.ll_share).performClick();
        Intent send = TestSupport.started(page, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // (?s) lets . match across newlines, and \w{6} requires a six-character word code after
        // the gift path.
        assertTrue(text, text.matches("(?s).*Harbour Noodle Bar.*http://localhost:8089/gift/\\w{6}.*"));
    }
}
