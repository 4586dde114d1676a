/*
 * Base screen for the app's activities that connects each instance to shared services. onCreate
 * creates an AuthHandle, takes the application's analytics tracker and registers HockeyApp update
 * checks. Crash reporting is registered on each resume, and Flurry sessions run from onStart to
 * onStop. MainApplication's current-activity slot is set in onResume and cleared in onPause,
 * onStop and onDestroy, but only while it still points at this activity. Helpers for the keyboard,
 * toolbar, progress bar and empty-state view find their views by fixed ids in the subclass layout
 * through aq.
 */
package com.elvovia.sodacard;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import com.elvovia.sodacard.interfaces.EnumObjects;
import com.elvovia.util.IMMResult;
import com.elvovia.util.ViewUtil;
import com.androidquery.util.AQUtility;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.Tracker;
import com.soda.mobile.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

abstract public class BaseActivity extends com.elvovia.base.BaseActivity{

    protected MainApplication mainApp;
    protected String APP_ID;
    protected String pageName; //For GA page track
    protected AuthHandle ah;

    /**
     * Activities registered here are all finished by endAllRegisteredActivity; entries are never
     * removed.
     */
    protected List<BaseActivity> listActivity = new ArrayList<>();

    protected Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState){
        //Make sure everything in here is safe guard
        ah  = new AuthHandle();
        // The handle and tracker are set before super.onCreate, so code the parent onCreate
        // reaches can already use them.
        mTracker = MainApplication.mTracker;

        super.onCreate(savedInstanceState);

        APP_ID = getString(R.string.hockey_app_id);

        checkForUpdates();

        mainApp = (MainApplication) getApplicationContext();
    }

    public String getLocale(){
        return Locale.getDefault().toString();
    }

    protected boolean checkReady(){
        return true;
    }

    protected void handleReferral(JSONObject jo){
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mainApp.setCurrentActivity(this);

        // A page is tracked only when its name is set and not empty.
        if (getPageName() != null && !getPageName().isEmpty()) track(getPageName());
        checkForCrashes();
    }

    @Override
    protected void onPause() {
        clearReferences();
        super.onPause();
        // Update checks are registered only in onCreate, so resuming after a pause does not
        // register them again.
        unregisterManagers();
    }

    @Override
    protected void onStop() {
        clearReferences();
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
        unregisterManagers();
    }

    protected Tracker getTracker() {
        return mTracker;
    }

    private void checkForCrashes() {
        CrashManager.register(this, APP_ID);
    }

    private void checkForUpdates() {
        // Remove this for store builds!
        UpdateManager.register(this, APP_ID);
    }

    private void unregisterManagers() {
        UpdateManager.unregister();
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    /**
     * Close Keyboard
     */
    public void closeKeyboard() {

        // Throws when no view has focus, because getCurrentFocus then returns null; the exception
        // is only logged.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch(Exception e) {
            AQUtility.debug(e);
        }
    }

    /**
     * Detects the keyboard by asking to hide it: RESULT_HIDDEN means it was showing, so calling
     * this also closes it.
     */
    public boolean isKeyboardShown(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        IMMResult result = new IMMResult();
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0, result);
        return (result.getResult() == InputMethodManager.RESULT_HIDDEN);
    }

    public void registeredActivityToBase(BaseActivity baseActivity) {
        listActivity.add(baseActivity);
    }

    /**
     * Finishes every registered activity but leaves the list as it is, so a second call finishes
     * them again.
     */
    public void endAllRegisteredActivity() {
        ListIterator listIterator = listActivity.listIterator();
        while (listIterator.hasNext()) {
            BaseActivity act = (BaseActivity) listIterator.next();
            act.finish();
        }
    }

    /**
     * The identity check keeps this activity's pause or stop from unsetting a newer activity that
     * has already resumed.
     */
    private void clearReferences() {
        BaseActivity currActivity = mainApp.getCurrentActivity();
        if (currActivity != null && currActivity.equals(this))
            mainApp.setCurrentActivity(null);
    }

    /**
     * Wrapping the base context lets Calligraphy apply custom fonts to views inflated by this
     * activity.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Does nothing when the layout has no R.id.progress view.
     */
    public void showProgressLoader(boolean show) {

        ProgressBar loader = (ProgressBar) aq.id(R.id.progress).getView();
        if (loader != null) {
            if (show) {
                loader.setVisibility(View.VISIBLE);
            } else {
                loader.setVisibility(View.GONE);
            }
        }
    }

    protected void initAppBar(int toolbarViewId , int strResId){
        initAppBar(toolbarViewId , getString(strResId));
    }

    /**
     * Requires a Toolbar with the given id in the layout, or toolbar.setTitle throws. It also
     * turns on the up arrow.
     */
    protected void initAppBar(int toolbarViewId , String appBarTitle) {

        //Manual initialise toolbar
        Toolbar toolbar = (Toolbar) aq.id(toolbarViewId).getView();
        toolbar.setTitle(appBarTitle);
        this.setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void setAppBarTitle(int toolbarViewId , String appBarTitle){
        Toolbar toolbar = (Toolbar)aq.id(toolbarViewId).getView();
        toolbar.setTitle(appBarTitle);
    }

    /**
     * Does nothing when R.id.view_data is missing. Status values other than the three handled
     * leave the view unchanged.
     */
    public void showEmptyView(EnumObjects.DataStatusMode dataStatus) {
        View view = aq.id(R.id.view_data).getView();
        if (view == null) return;

        switch (dataStatus) {
            case NO_DATA:
                ViewUtil.emptyViewChangeToNoData(view);
                break;
            case HAS_DATA:
                ViewUtil.emptyViewGone(view);
                break;
            case NO_INTERNET:
                ViewUtil.emtpyViewChangeToNoConnection(view);
                break;
            default:
                break;
        }
    }
}
