package com.elvovia;

import static org.junit.Assert.assertNotNull;

import android.graphics.Rect;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvovia.sodacard.activity.LaunchActivity;
import com.elvovia.sodacard.activity.NavDrawerActivity;
import com.elvovia.util.PrefUtility;
import com.soda.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (not a test: Surefire's default includes leave it out). Starts the
 * backend stand-in, runs the launcher against it and prints what each screen shows: the start page,
 * then home after a Facebook sign-in as -Dfacebook.userId / -Dfacebook.token.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        TestSupport.backend();
        System.out.println("Backend stand-in: " + PrefUtility.getSecure());
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // a first start shows the start page once the startup data has arrived
        TestSupport.waitFor(() -> launch.findViewById(R.id.b_facebook) != null);
        print(launch);

        assertNotNull("-Dfacebook.userId names the member to sign in as", System.getProperty("facebook.userId"));
        launch.findViewById(R.id.b_facebook).performClick();
        NavDrawerActivity home = TestSupport.opened(launch, NavDrawerActivity.class);
        long settled = System.currentTimeMillis() + 2000;
        TestSupport.waitFor(() -> System.currentTimeMillis() > settled);
        print(home);
    }

    private static void print(AppCompatActivity act) {
        CharSequence title = act.getSupportActionBar() != null ? act.getSupportActionBar().getTitle() : act.getTitle();
        System.out.println("\n=== " + act.getClass().getSimpleName() + ": " + title);
        texts(act.getWindow().getDecorView());
    }

    private static void texts(View v) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i));
        }
    }
}
