/*
 * Tests the promotion code box in NavDrawerActivity's promotions section. submit types a code into
 * the field and drains the activities that home has already started for a result. It then taps the
 * submit button and waits until either a new activity has been started for a result or a toast has
 * been shown. It returns that request, or null. A promo code opens its reward page, a points code
 * opens its brand, and an unknown code leaves only a toast.
 */
package com.elvovia.sodacard.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.elvovia.TestSupport;
import com.elvovia.data.Membership;
import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.Member;
import com.elvovia.sodacard.activity.BrandDetailActivityV2;
import com.elvovia.sodacard.activity.NavDrawerActivity;
import com.elvovia.sodacard.activity.RewardDetailActivity;
import com.elvovia.util.StringUtil;
import com.soda.mobile.android.R;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PromotionsFragmentTest {

    private NavDrawerActivity home;

    @Before
    public void setUp() {
        TestSupport.backend();
        Member.signIn();
        home = Member.section(NavDrawerActivity.MenuData.PROMOTIONS);
    }

    private IntentForResult submit(String code) {
        EditText field = (EditText) home.findViewById(R.id.et_promotions_code);
        shadowOf(home).setCurrentFocus(field);
        field.setText(code);
        while (shadowOf(home).getNextStartedActivityForResult() != null) ; // the home page's own requests
        home.findViewById(R.id.b_promotions).performClick();
        // Either outcome ends the wait. peek leaves the request queued so that the return line
        // below can take it.
        TestSupport.waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null || ShadowToast.shownToastCount() > 0);
        // Returns null when only a toast appeared, which the unknown-code check relies on.
        return shadowOf(home).getNextStartedActivityForResult();
    }

    @Test
    public void aPromoCodeUnlocksItsRewardAndOpensIt() {
        IntentForResult open = submit("FreeCoffee");
        assertEquals(RewardDetailActivity.class.getName(), open.intent.getComponent().getClassName());
        // The request code ties the reward page's result back to NavDrawerActivity.
        assertEquals(NavDrawerActivity.PROMO_REQUEST_CODE, open.requestCode);
        assertEquals(1201, open.intent.getLongExtra("rewardId", 0));
        // The profile's membership for brand 102 must now hold the unlocked offer, reward 1201, at
        // index 0.
        Membership ms = ProfileManager.getDefault().getProfile().getMembership(102);
        assertEquals(1201, ms.getOffers().get(0).getRewardId());

        RewardDetailActivity page = Robolectric.buildActivity(RewardDetailActivity.class, open.intent).setup().get();
        TextView validTill = (TextView) page.findViewById(R.id.tv_rewards_valid_till);
        TestSupport.waitFor(() -> validTill.getText().length() > 0);
        // The expected text runs the fixed instant through the same StringUtil formatter, so the
        // check follows that format instead of a hard-coded string.
        assertEquals(StringUtil.dateToDayMonthYear(new Date(4102444800000L)), validTill.getText().toString());
        assertEquals("Free Coffee", Member.text(page, R.id.tv_rewards_title));
    }

    @Test
    public void aPointsCodeOpensItsBrandAndAnUnknownCodeIsRefused() {
        IntentForResult open = submit("welcome10");
        assertEquals(BrandDetailActivityV2.class.getName(), open.intent.getComponent().getClassName());
        // A points code's intent carries the membership with its ten points.
        assertEquals(10, ((Membership) open.intent.getSerializableExtra("membership")).getPoints());

        // An unknown code starts no activity, so submit returns null and the toast carries the
        // refusal.
        assertEquals(null, submit("nosuchcode"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("invalid code"));
    }
}
