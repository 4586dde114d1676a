/*
 * Covers the application-wide services: push registration and delivery, the analytics started with
 * the first screen, and error reports. Each test starts from TestSupport.backend(), which resets
 * the app's static state, and registers a fresh listener that records every raw push message. The
 * push test follows one message from the backend, through the listener and the posted
 * notification, to the inbox opened by tapping it.
 */
package com.elvovia.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.androidquery.util.AQUtility;
import com.flurry.android.FlurryAgent;
import com.elvovia.TestSupport;
import com.elvovia.gcm.PushListener;
import com.elvovia.sodacard.activity.InboxActivity;
import com.elvovia.sodacard.activity.LaunchActivity;
import com.elvovia.sodacard.activity.NavDrawerActivity;
import com.elvovia.sodacard.fragment.InboxFragmentTest;
import com.elvovia.util.PrefUtility;
import com.elvovia.sodacard.Member;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.soda.mobile.android.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    private BackendServer backend;
    private MainApplication app;
    /**
     * Filled by the listener; the push test waits until it contains the exact JSON that was sent.
     */
    private final List<String> pushes = new ArrayList<String>();
    private final PushListener listener = new PushListener() {
        @Override
        public void handlePush(String msg) {
            pushes.add(msg);
        }
    };

    @Before
    public void setUp() {
        backend = TestSupport.backend();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        MainApplication.listenPush(listener);
    }

    @Test
    public void homeRegistersForPushAtTheConfiguredServerAndAChannelMessageIsNotifiedAndItsTapOpensTheLinkedScreen() throws Exception {
        Member.signIn().points(101, "st-301", 0);
        // Opening home is what starts the app's push registration.
        Robolectric.buildActivity(NavDrawerActivity.class).setup();
        // The id read here is compared with GCM_TOKEN below, so it relies on registering the same
        // sender yielding the same id.
        String regId = GoogleCloudMessaging.getInstance(app).register(app.getString(R.string.gcm_sender_id));
        // GCM_TOKEN is kept only once the server accepted the registration
        TestSupport.waitFor(() -> regId.equals(PrefUtility.get("GCM_TOKEN", null)));

        String message = "{\"action\":\"offer\",\"msg\":\"A new gift for you\",\"url\":\"/offer/1\"}";
        Field channel = MainApplication.class.getDeclaredField("channel");
        channel.setAccessible(true);
        // channel is private to MainApplication; waiting for it keeps the push from being sent
        // before the app can receive it.
        TestSupport.waitFor(() -> channel.get(app) != null);
        // The push is addressed by device id and is expected to reach exactly one recipient.
        assertEquals(1, backend.push(PrefUtility.getDeviceId(), message));
        TestSupport.waitFor(() -> pushes.contains(message));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The title is fixed, while the text comes from the message's msg field.
        assertEquals("Soda Card", shadowOf(n).getContentTitle());
        assertEquals("A new gift for you", shadowOf(n).getContentText());

        // The tap targets home rather than the inbox, so home must forward the push to
        // InboxActivity.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(NavDrawerActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(NavDrawerActivity.class, tap).setup();
        InboxActivity inbox = TestSupport.opened(app, InboxActivity.class);
        assertEquals(inbox.getString(R.string.title_inbox), inbox.getSupportActionBar().getTitle());
        // One inbox item shows the pushed message was listed.
        assertEquals(1, InboxFragmentTest.messages(inbox).getAdapter().getItemCount());
    }

    @Test
    public void theStartScreenIsRecordedByBothAnalytics() {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        assertTrue(FlurryAgent.isSessionActive());
        // Reading &tid confirms the tracker carries the configured id.
        assertEquals("UA-00000000-1", MainApplication.getDefaultTracker().get("&tid"));
    }

    @Test
    public void aReportGoesToTheStatusApi() {
        PrefUtility.setTestDevice(true);
        AQUtility.report(new IllegalStateException("broken screen"));
        // String.valueOf turns a missing report into "null", which fails the check, so the loop
        // keeps waiting instead of throwing.
        TestSupport.waitFor(() -> String.valueOf(backend.lastReport(PrefUtility.getDeviceId()))
                .contains("IllegalStateException: broken screen"));
    }
}
