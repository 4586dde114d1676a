/*
 * Tests LaunchActivity's startup path. On a first launch the welcome StartPageFragment appears
 * after a progress dialog has been shown and closed. A second launch shows the fragment at once
 * with no dialog. With the backend stopped, a first start raises an alert instead of the fragment.
 * Restarting the server on the same port and pressing the positive button retries, reaches the
 * fragment and leaves StartupManager holding a group.
 */
package com.elvovia.sodacard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.elvovia.TestSupport;
import com.elvovia.manager.StartupManager;
import com.elvovia.sodacard.fragment.StartPageFragment;
import com.soda.mobile.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * Kept so a test can stop the server and then start another on the same port.
     */
    private BackendServer backend;

    @Before
    public void setUp() {
        backend = TestSupport.backend();
    }

    @Test
    public void theFirstStartWaitsForTheStartupDataALaterOneDoesNot() {
        LaunchActivity first = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        TestSupport.waitFor(() -> first.getSupportFragmentManager().findFragmentById(R.id.fl_welcome) instanceof StartPageFragment);
        // The latest dialog is a ProgressDialog that is no longer showing, which means the wait
        // was shown and then closed.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Clears the recorded dialogs so that the null check below sees only dialogs the second
        // launch opens.
        ShadowDialog.reset();
        LaunchActivity again = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // There is no waitFor here, because the fragment must already be present right after
        // setup.
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.fl_welcome) instanceof StartPageFragment);
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aFirstStartThatCannotReachTheServerAsksAgainBeforeGoingOn() {
        backend.stop();
        LaunchActivity first = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(first.getSupportFragmentManager().findFragmentById(R.id.fl_welcome) instanceof StartPageFragment);

        // Puts a new server on the old port into TestSupport's static backend field, so later
        // TestSupport calls use the running one.
        TestSupport.set(TestSupport.class, "backend", BackendServer.start(backend.port()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> first.getSupportFragmentManager().findFragmentById(R.id.fl_welcome) instanceof StartPageFragment);
        assertNotNull(StartupManager.getDefault().getGroup());
    }
}
