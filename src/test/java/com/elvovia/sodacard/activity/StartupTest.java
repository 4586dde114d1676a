package com.elvovia.sodacard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;

import com.elvovia.TestSupport;
import com.elvovia.sodacard.fragment.StartPageFragment;
import com.soda.mobile.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    @Test
    public void theFirstStartWaitsForTheStartupDataALaterOneDoesNot() {
        LaunchActivity first = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        TestSupport.waitFor(() -> first.getSupportFragmentManager().findFragmentById(R.id.fl_welcome) instanceof StartPageFragment);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ShadowDialog.reset();
        LaunchActivity again = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.fl_welcome) instanceof StartPageFragment);
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
