package com.elvovia.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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

    private static Intent follow(String url) {
        LinkManager.getDefault().redirect3(url);
        TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aBrandLinkOpensTheBrandForAMemberAndJoiningOtherwise() {
        Member.signIn().points(101, "st-301", 0);

        Intent own = follow("brand/101");
        assertEquals(BrandDetailActivityV2.class.getName(), own.getComponent().getClassName());
        assertEquals(101, own.getLongExtra("brandId", 0));
        Intent other = follow("brand/102");
        assertEquals(JoinNowActivity.class.getName(), other.getComponent().getClassName());
        assertEquals(102, other.getLongExtra(JoinNowActivity.BRAND_ID_KEY, 0));
    }

    @Test
    public void aLinkPushWithAPlainUrlOpensThatUrlOnItsTap() {
        Member.signIn();
        String push = "{\"action\":\"link\",\"url\":\"https://example.com/news\"}";
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, new Intent().putExtra(WelcomeActivity.PUSH_MESSAGE, push)).setup().get();
        Robolectric.buildActivity(NavDrawerActivity.class, TestSupport.started(launch, NavDrawerActivity.class)).setup();
        Intent opened;
        while ((opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && !Intent.ACTION_VIEW.equals(opened.getAction())) ;
        assertEquals("https://example.com/news", opened.getDataString());
    }
}
