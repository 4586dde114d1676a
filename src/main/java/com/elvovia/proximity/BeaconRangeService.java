/*
 * Background service that repeatedly runs a short Bluetooth LE scan and posts a notification for
 * this app when a matching beacon is close and the app is not in the foreground. onCreate builds a
 * ProximityManager, registers itself as the listener and schedules run on a single-thread executor
 * held in a static field. run checks the screen, Bluetooth, the call state and the foreground
 * state, then blocks for a 2-second scan. During the scan, deviceScanned may set pendingApp from
 * the scan callback; afterwards checkOpenApp reads it to decide whether to notify. onDestroy shuts
 * the executor down and detaches the listener.
 */
package com.elvovia.proximity;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.TelephonyManager;

import com.elvovia.util.PrefUtility;
import com.androidquery.util.AQUtility;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BeaconRangeService extends Service implements Runnable, ProximityListener {

    private ProximityManager pm;
    private String appId;
    private static String PREF_RANGE = "ag.beacon.range";
    /**
     * Static, so the executor outlives a service instance until stop() clears it; getExecutor
     * recreates it lazily.
     */
    private static ScheduledExecutorService exe;
    /**
     * Cleared before each scan and set only by deviceScanned, so it reflects just the scan that
     * has finished.
     */
    private String pendingApp;

    public static void start(Context ctx) {
        Intent i = new Intent(ctx, BeaconRangeService.class);
        ctx.startService(i);
    }

    public static void stop(Context ctx) {
        Intent i = new Intent(ctx, BeaconRangeService.class);
        ctx.stopService(i);
    }

    @Override
    public void onCreate() {
        AQUtility.setDebug(true);
        AQUtility.debug("BeaconRangeService onCreate");

        super.onCreate();
        appId = getAppId();
        pm = new ProximityManager(getApplicationContext());

        // Without BLE no listener is set and nothing is scheduled, but pm still exists, so
        // onDestroy's stop() behaves the same.
        if (!ProximityManager.isSupported(getApplicationContext())) {
            return;
        }
        pm.setListener(this);
        schedule();
    }

    @Override
    public void onDestroy() {
        AQUtility.debug("BeaconRangeService onDestroy");

        super.onDestroy();
        stop();
    }

    @Override
    public IBinder onBind(Intent intent) {
        AQUtility.debug("BeaconRangeService onBind");

        return null;
    }

    /**
     * Stored range preference, or 0.0 when it was never written.
     */
    public static float getRange() {
        return PrefUtility.getFloat(PREF_RANGE, 0.0f);
    }

    private static void setRange(float range) {
        PrefUtility.putFloat(PREF_RANGE, range);
    }

    @Override
    public void run() {
        try {

            Context ctx = getApplicationContext();
            // Each guard returns early, so no scan happens while the screen is off, Bluetooth is
            // off, a call is ringing or active, or this app is already in front.
            if (!pm.isScreenOn(ctx)) {
                return;
            }

            if (!pm.isBTEnabled()) {
                return;
            }

            if(!isPhoneIdle()){
                return;
            }

            if(isAppRunning(appId)){
                return;
            }

            AQUtility.debug("scan stated");
            pendingApp = null;
            // Blocks this executor thread for about 2000 ms. With fixed-delay scheduling, the next
            // run starts 5000 ms after this one returns, so scans are roughly 7 seconds apart.
            pm.startBluetoothLEScanWait(2000);
            AQUtility.debug("scan stopped");
            checkOpenApp();

        } catch (Exception e) {
            // Exceptions are printed rather than thrown, because an exception escaping run would
            // cancel every later scheduled run.
            e.printStackTrace();
        }

    }

    /**
     * Cached in a static field, so the first lookup is reused by later service instances.
     */
    private static ApplicationInfo ai;
    private ApplicationInfo getAppInfo(){
        if (ai == null) {
            ai = getApplicationInfo();
        }
        return ai;
    }

    private String getAppId() {
        return getAppInfo().packageName;
    }

    private void schedule() {
        // An initial delay of 0 runs the first check immediately on creation.
        getExecutor().scheduleWithFixedDelay(this, 0, PERIOD, TimeUnit.MILLISECONDS);
    }

    private void stop() {
        try {
            if (exe != null) {
                // shutdownNow interrupts the executor thread, so a scan waiting in
                // startBluetoothLEScanWait ends early and its own stop() still runs.
                exe.shutdownNow();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        exe = null;

        try {
            if (pm != null) {
                pm.setListener(null);
                pm.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        exe = null;
        pm = null;
    }

    private static ScheduledExecutorService getExecutor() {
        if (exe == null) {
            exe = Executors.newSingleThreadScheduledExecutor();
        }
        return exe;
    }

    private boolean isAppRunning(String packageName){
        Context context = this;
        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo foregroundAppProcess = null;

        // A process counts only when its name equals the package name exactly. If none matches, or
        // the match is not IMPORTANCE_FOREGROUND, the app is treated as not running.
        for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
            if (process.processName.equals(packageName)) {
                foregroundAppProcess = process;
                break;
            }
        }

        if(foregroundAppProcess!=null && foregroundAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
            return true;
        }
        return false;
    }

    private boolean isPhoneIdle(){
        TelephonyManager telephoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int callState = telephoneManager.getCallState();
        // Only CALL_STATE_IDLE passes; ringing and off-hook both block the scan.
        return callState == TelephonyManager.CALL_STATE_IDLE;
    }

    private static final long PERIOD = 5000;

    @Override
    public void deviceScanned(ProximityManager pm, BluetoothObject bo) {
        String pu = bo.getProxmityUuid();
        int minor = bo.getMinor();
        int major = bo.getMajor();
        // Called on the scan callback thread. The comparison works because getProxmityUuid
        // upper-cases the UUID. An average RSSI above -80 marks the app pending: -72 does, -85
        // does not.
        if ("F7826DA6-4FA2-4E98-8024-BC5B71E0893E".equals(pu)) {
            if(bo.getAverageRssi()> -80) {
                pendingApp = appId;
            }
        }
    }

    @Override
    public void deviceEntered(ProximityManager pm, BluetoothObject bo) {
        AQUtility.debug("device Entered", bo);
    }

    private void checkOpenApp(){
        if(pendingApp==null){
            return;
        }
        // Foreground state is checked again because it may have changed during the 2-second scan.
        boolean running = isAppRunning(pendingApp);
        if(running){
            return;
        }
        AQUtility.debug("should open app", pendingApp);
        showAppNotification(pendingApp);
    }

    private void openApp(String packageName){
        Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        startActivity(LaunchIntent);
    }


    private void showAppNotification(String packageName){

        String appName = null;
        int iconResourceId = -1;

        Context ctx = getApplicationContext();
        if(appName == null || appName.length()==0){
            // appName starts null, so the app label is always loaded; the fixed text is used only
            // when that label is empty.
            appName = getAppInfo().loadLabel(getPackageManager()).toString();
        }
        if(appName == null || appName.length()==0){
            appName = "Nearby Shop";
        }

        // The same package always gives the same id, so repeated detections replace one
        // notification instead of stacking new ones.
        int notificationId = new String(packageName).hashCode();


        if(iconResourceId<=0){
            // Falls back to the app's own icon because iconResourceId starts at -1.
            iconResourceId = getAppInfo().icon;
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder( ctx)
                .setSmallIcon( iconResourceId)
                .setContentTitle(appName)
                .setContentText("Click to see what's available.");


        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        resultIntent.putExtra("notificationId", notificationId);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
        stackBuilder.addNextIntent(resultIntent);

        // FLAG_UPDATE_CURRENT keeps one pending intent for request code 0 and replaces its extras
        // with those of the newest intent.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Because the id is reused, later posts update the visible notification without alerting
        // again.
        mBuilder.setOnlyAlertOnce(true);
        Notification not = mBuilder.build();
        not.defaults |= 9;

        mNotificationManager.notify(notificationId, not);

    }

    private boolean isNotificationVisible(Intent resultIntent, int notificationId) {
        // FLAG_NO_CREATE returns null instead of creating an intent, so the result is true only if
        // a matching pending intent for this id and intent already exists.
        return PendingIntent.getActivity(getApplicationContext(), notificationId, resultIntent, PendingIntent.FLAG_NO_CREATE) != null;
    }
}
