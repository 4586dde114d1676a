/*
 * Base for the app's screens that also copies the secure preference value into the static SECURE
 * on every create and reads typed intent extras with fallbacks. The refresh chain is symmetric
 * with the lifecycle: onResume posts refreshTask once, each run calls refreshUI and posts itself
 * again, and onPause removes it. Subclasses supply getLayout() and may override init, refreshUI
 * and getUIRefreshInterval.
 */
package com.elvovia.base;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.elvovia.util.PrefUtility;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.soda.mobile.android.R;

import java.io.Serializable;

/**
 * Template for the app's screens: onCreate sets the content view from getLayout(), creates the
 * AGQuery helpers and calls init(Bundle); refreshUI() runs every getUIRefreshInterval() ms while
 * the screen is resumed.
 */
public abstract class BaseActivity extends AbstractBaseActivity {

	/**
	 * Static, so every activity shares one value; it is overwritten by each activity's onCreate
	 * before init runs.
	 */
	public static String SECURE;

	protected AGQuery aq, aq2;

	/**
	 * Created with the activity on the main thread, so refreshTask and therefore refreshUI run on
	 * the main thread.
	 */
	private Handler refreshHandler = new Handler();

	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			refreshUI();
			// The interval is read again on each run, so an override that changes its value takes
			// effect from the next tick.
			refreshHandler.postDelayed(this, getUIRefreshInterval());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SECURE = PrefUtility.getSecure();

		setContentView(getLayout());
		aq = new AGQuery(this);
		aq2 = new AGQuery(this);

		init(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (getUIRefreshInterval() > 0) {
			// The first refresh is delayed too: with an interval of 5000, refreshUI first runs 5 s
			// after resume, not at once.
			refreshHandler.postDelayed(refreshTask, getUIRefreshInterval());
		}
	}

	@Override
	protected void onPause() {
		// Removing the pending run ends the chain; since onResume and onPause alternate, at most
		// one chain is queued at a time.
		refreshHandler.removeCallbacks(refreshTask);
		super.onPause();
	}

	/**
	 * Results of starts made through aq.startActivityForResult (camera, gallery) go back to their
	 * handlers.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		aq.onActivityResult(this, requestCode, resultCode, data);
	}

	protected abstract int getLayout();

	protected void init(Bundle savedInstanceState) {
	}

	protected void refreshUI() {
	}

	/**
	 * 0 means no periodic refresh.
	 */
	protected int getUIRefreshInterval() {
		return 0;
	}

	/**
	 * The screen name stays set on the shared default tracker after the hit is sent.
	 */
	protected void track(String name) {
		Tracker tracker = MainApplication.getDefaultTracker();
		tracker.setScreenName(name);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	public void showToast(int resId) {
		showToast(getString(resId));
	}

	public ProgressDialog getProgressDialog() {
		return getProgressDialog(getString(R.string.loading));
	}

	public ProgressDialog getProgress(String message) {
		return getProgressDialog(message);
	}

	/**
	 * The dialog is returned unshown and cannot be cancelled by the user, so the caller must show
	 * and dismiss it; a null message leaves the dialog with no message.
	 */
	public ProgressDialog getProgressDialog(String message) {
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		if (message != null) {
			progressDialog.setMessage(message);
		}

		return progressDialog;
	}

	@SuppressWarnings("unchecked")
	public <T> T get(Class<T> clazz, String key) {
		// A missing extra or one of another type yields null rather than a ClassCastException.
		Serializable value = getIntent().getSerializableExtra(key);
		return clazz.isInstance(value) ? (T) value : null;
	}

	public String getString(String key, String defaultValue) {
		// Only a missing extra falls back to the default; an empty string is returned as it is.
		String value = getIntent().getStringExtra(key);
		return value != null ? value : defaultValue;
	}

	public long getLong(String key, long defaultValue) {
		return getIntent().getLongExtra(key, defaultValue);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return getIntent().getBooleanExtra(key, defaultValue);
	}
}
