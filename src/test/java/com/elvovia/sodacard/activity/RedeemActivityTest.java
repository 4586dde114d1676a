/*
 * Checks the slide-to-exit on the redeem screen of a reward that was already redeemed, and the
 * rating that follows it. The test builds the redeem screen from a redeem activity recorded on the
 * backend and swipes its seek bar part way and then all the way with synthetic touch events. It
 * then rates the reward on the next screen and reads from the log the request the rating sent.
 */
package com.elvovia.sodacard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.SeekBar;

import com.elvovia.TestSupport;
import com.elvovia.base.data.Data;
import com.elvovia.data.Activity;
import com.elvovia.data.Membership;
import com.elvovia.sodacard.Member;
import com.soda.mobile.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RedeemActivityTest {

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    private static void slide(View v, float part) {
        long t = SystemClock.uptimeMillis();
        // The touch goes down near the left edge at x 1, moves to part of the width and lifts
        // there, all at half height; for example, part 0.6 on a bar 200 wide lifts at x 120.
        float y = v.getHeight() / 2f, x = v.getWidth() * part;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void slidingOutOfARedeemedRewardRatesItThroughZendesk() {
        Member m = Member.signIn().points(101, "st-301", 2);
        // Records a redeem of reward 1102 at store 202 and turns the returned data object into the
        // Activity the intent carries.
        Activity redeemed = Data.transform(Activity.class, m.act("type", "redeem", "rewardId", 1102, "storeId", 202).optJSONObject("data"));
        Membership ms = m.profile().getMembership(101);
        // Reward index 1 of brand 101 is the redeemed reward, which the log below names Free Milk
        // Tea.
        Intent intent = new Intent().putExtra("brand", ms.getBrand()).putExtra("reward", ms.getBrand().getRewards().get(1))
                .putExtra("activity", redeemed);
        RedeemActivity r = Robolectric.buildActivity(RedeemActivity.class, intent).setup().get();

        SeekBar exit = (SeekBar) r.findViewById(R.id.sb_redeem_exit);
        slide(exit, 0.6f);
        // A slide of only 0.6 snaps back to 0 and leaves the screen open, while a full slide
        // finishes it and starts the rating screen with the store's location.
        assertEquals(0, exit.getProgress());
        assertFalse(r.isFinishing());
        slide(exit, 1);
        Intent next = shadowOf(r).getNextStartedActivity();
        assertTrue(r.isFinishing());
        assertEquals("88 Nathan Road", next.getStringExtra("strLocation"));
        RateRewardActivity rate = Robolectric.buildActivity(RateRewardActivity.class, next).setup().get();
        ((RatingBar) rate.findViewById(R.id.rb_rate_reward)).setRating(4);
        ((EditText) rate.findViewById(R.id.et_rate_reward)).setText("Lovely tea");
        rate.findViewById(R.id.b_rate_reward).performClick();

        TestSupport.waitFor(rate::isFinishing);
        assertEquals(rate.getString(R.string.thanks_for_rating), ShadowToast.getTextOfLatestToast());
        // The first RequestProvider log entry holds the sent request, with the reward name,
        // location, rating and comment on separate lines.
        String sent = ShadowLog.getLogsForTag("RequestProvider").get(0).msg;
        assertTrue(sent, sent.contains("Reward Name: Free Milk Tea\nLocation: 88 Nathan Road\n") && sent.contains("Rating: 4.0\nComment: Lovely tea"));
    }
}
