/*
 * Follows links through LinkManager and checks which screen each one starts, found among the
 * starts recorded on the application. One test sends a brand link to a member's brand and to
 * another brand; the other launches the app with a link push and expects its url opened.
 */
package com.elvovia.manager;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.elvovia.TestSupport;
import com.elvovia.sodacard.Member;
import com.elvovia.sodacard.activity.BrandDetailActivityV2;
import com.elvovia.sodacard.activity.JoinNowActivity;
import com.elvovia.sodacard.activity.LaunchActivity;
import com.elvovia.sodacard.activity.NavDrawerActivity;
import com.elvovia.sodacard.activity.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinkManagerTest {

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    /** Follows the link and returns the start of the screen it should open. */
    private static Intent follow(String url, Class<?> screen) {
        // redirect3 starts screens from the application context, so the wait looks there.
        LinkManager.getDefault().redirect3(url);
        // Other starts are skipped, so only the expected screen is returned.
        return TestSupport.started(RuntimeEnvironment.getApplication(), screen);
    }

    @Test
    public void aBrandLinkOpensTheBrandForAMemberAndJoiningOtherwise() {
        Member.signIn().points(101, "st-301", 0);

        // Brand 101 is the one given to Member.points above, so its link opens the brand detail.
        assertEquals(101, follow("brand/101", BrandDetailActivityV2.class).getLongExtra("brandId", 0));
        // Brand 102 was not given to the member, so its link leads to joining instead.
        Intent other = follow("brand/102", JoinNowActivity.class);
        assertEquals(102, other.getLongExtra(JoinNowActivity.BRAND_ID_KEY, 0));
    }

    @Test
    public void aLinkPushWithAPlainUrlOpensThatUrlOnItsTap() {
        Member.signIn();
        String push = "{\"action\":\"link\",\"url\":\"https://example.com/news\"}";
        // The push travels as an extra on the launch intent, as a tapped notification would
        // deliver it.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, new Intent().putExtra(WelcomeActivity.PUSH_MESSAGE, push)).setup().get();
        TestSupport.opened(launch, NavDrawerActivity.class);
        // The url is opened only after home has been started.
        Intent opened = TestSupport.started(RuntimeEnvironment.getApplication(), Intent.ACTION_VIEW);
        assertEquals("https://example.com/news", opened.getDataString());
    }
}
