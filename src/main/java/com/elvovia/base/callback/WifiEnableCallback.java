/*
 * Turns Wifi on and reports a WifiConfiguration to the handler, or null on timeout. If Wifi is
 * already on, async reports the current configuration from WifiUtility, or a blank one with
 * networkId -1, without registering anything. Otherwise it registers a broadcast receiver, calls
 * setWifiEnabled(true), and schedules run after timeout. The receiver waits until WifiManager
 * reports Wifi enabled, builds the same kind of configuration, calls
 * WifiUtility.disableAllProfiles and posts run. run delivers once, guarded by completed, then
 * unregisters the receiver and drops pending posts.
 */
package com.elvovia.base.callback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.elvovia.util.WifiUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

/**
 * A helper callback that enables Wifi and reports the current configuration once it is on.
 */
public class WifiEnableCallback implements Runnable {

    private Context context;

    private BroadcastReceiver br;
    private WeakCallback callback;
    private int timeout;

    /**
     * Stays null until Wifi is seen enabled; a null value at run time means failure.
     */
    private WifiConfiguration result;

    /**
     * Delivery here is guarded by this flag rather than the handler wrapper, so the timeout run
     * and a posted result cannot both report.
     */
    private boolean completed = false;

    private AjaxStatus status;

    /**
     * A helper callback to enable Wifi.
     * <p>
     * If Wifi is already enabled, the current configuration is returned right away.
     */
    public WifiEnableCallback(Context ctx, int timeout, Object handler, String callback){

        this.context = ctx;

        this.timeout = timeout;

        this.callback = new WeakCallback(handler, callback, WifiConfiguration.class);

    }

    public void async() {

        status = new AjaxStatus();

        WifiManager wm = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);

        boolean enabled = wm.isWifiEnabled();

        WifiConfiguration net = null;

        if (enabled) {        	
            net = WifiUtility.getCurrent(wm);

            // Enabled with no current network still counts as success; the blank configuration
            // with networkId -1 tells the handler that no network is selected.
            if (net == null) {
                net = new WifiConfiguration();
                net.networkId = -1;
            }

        } 

        // net is non-null exactly when Wifi was already enabled at the start.
        if(net != null){

            callback(net);

        }else{

            enableWifi(wm);

            AQUtility.postDelayed(this, timeout);
        }			

    }

    public void run() {
        callback();
    }

    private void callback(WifiConfiguration wi) {				
        result = wi;
        // Delay 0 queues run instead of notifying from inside async or the receiver.
        AQUtility.postDelayed(this, 0);
    }

    private void callback() {

        if(completed){
            return;
        }

        // Set before notifying, so the instance stays completed even if the handler call throws.
        completed = true;

        try{

            if (result == null) {
                failure("wifi enable failed");
            } else {
                success();
            }

        }catch(Exception e){
            AQUtility.report(e);
        }

        // Cleanup sits after the try, so the receiver is unregistered even when notifying threw.
        if (br != null) {
            WifiUtility.unregister(br);
            br = null;
        }

        AQUtility.removePost(this);
    }

    private void success(){
        status.done();

        AQUtility.debug("enabled took", status.getDuration());

        callback.callback("wifi", result, status);		
    }

    private void failure(String message){
        status.code(-1).message(message).done();        
        callback.callback("wifi", null, status);
    }

    private void enableWifi(WifiManager wm) {
        setupWifiListen();

        wm.setWifiEnabled(true);

    }

    private void setupWifiListen() {
        br = new BroadcastReceiver() {

            @Override
            public void onReceive(Context ctx, Intent intent) {
                intent.getAction();
                String state;

                int extra = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        -1);

                // The state text is only logged; the decision below uses isWifiEnabled, not this
                // extra.
                switch (extra) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        state = "it is disabled";
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        state = "it is switching off";
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        state = "it is enabled";

                        AQUtility.debug("current", null);
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        state = "wifi is getting enabled";

                        break;
                    default:
                        state = "not working properly";
                }

                WifiManager wm = (WifiManager) ctx
                        .getSystemService(Context.WIFI_SERVICE);

                AQUtility.debug("wifi state", state);

                boolean enabled = wm.isWifiEnabled();

                AQUtility.debug("enabled?", enabled);

                if (enabled) {

                    WifiConfiguration cur = WifiUtility.getCurrent(wm);

                    if(cur == null){

                        cur = new WifiConfiguration();            		
                        cur.networkId = -1;
                    }					


                    // Profiles are disabled only on this receiver path, never when Wifi was
                    // already on in async.
                    WifiUtility.disableAllProfiles(wm);



                    // Each broadcast that finds Wifi enabled posts again; completed makes the
                    // later runs return early.
                    callback(cur);

                }

            }
        };


        WifiUtility.register(br);		
    }

}
