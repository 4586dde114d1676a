/*
 * Joins a Wifi access point by SSID and password and reports its WifiConfiguration to the handler,
 * or null on failure. async requires Wifi to be on already, gets or creates a saved profile
 * through WifiUtility.getAndMakeConfigBySsid, and succeeds at once if the device is already
 * connected to that SSID. Otherwise it enables the profile with other networks disabled, registers
 * a broadcast receiver, and schedules run after timeout. Each broadcast asks
 * WifiUtility.isConfirmedConnected about the SSID, and a non-null answer is stored and run is
 * posted. run reports once, then unregisters the receiver and removes pending posts.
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
 * Helper util for joining a Wifi ap by SSID and password.
 * <p>
 * Wifi must already be enabled. Timeout will be applied for the joining process; if no connection is confirmed in time, the action will completed with failure.
 */
public class WifiJoinCallback implements Runnable {

    /**
     * Kept as given and passed to WifiUtility unquoted; only createConfig wraps them in quotes.
     */
    private String ssid, password;


    private AjaxStatus status;

    private Context context;

    private BroadcastReceiver br;


    private WeakCallback callback;
    private int timeout;


    private WifiConfiguration result;


    /**
     * A callback to join a ap. If it is already connected to the ap, the saved config will be used.
     */
    public WifiJoinCallback(Context ctx, String ssid, String password, int timeout, Object handler, String callback){

        this.context = ctx;

        this.ssid = ssid;
        this.password = password;



        this.callback = new WeakCallback(handler, callback, WifiConfiguration.class);

        this.timeout = timeout;

    }

    public void async() {

        status = new AjaxStatus();

        WifiManager wm = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);

        boolean enabled = wm.isWifiEnabled();

        if(!enabled){

            // Fails synchronously inside async, with no receiver registered and no timeout posted.
            failure("wifi not enabled");


            return;
        }


        WifiConfiguration config = WifiUtility.getAndMakeConfigBySsid(wm, ssid, password);   



        if(config == null){

            // A null profile from WifiUtility also fails synchronously, before any network is
            // enabled.
            failure("cannot save profile");

            return;

        }else{

            if(WifiUtility.isConnectedMatchSSID(wm, ssid)){
                //connected before join, ok
                result = config;
                // The handler is notified directly inside async here; no receiver or timeout is
                // set up.
                success();
                return;
            }
            AQUtility.debug("net profile id", config.networkId);

            // The true argument tells WifiManager to disable the other configured networks so the
            // device moves to this profile; the boolean result is only logged.
            boolean res = wm.enableNetwork(config.networkId, true);

            AQUtility.debug("enabling old profile", res);

            setupWifiListen();

            // If no confirmed connection arrives before this fires, run finds result null and
            // reports "scan error".
            AQUtility.postDelayed(this, timeout);
        }			

    }

    public void run() {
        callback();
    }


    private void callback() {
        AQUtility.debug("join cb", result);

        // The timeout run and every posted success land here, so this check limits the handler to
        // one notification.
        if(callback.isCalled()){
            return;
        }

        try{

            if (result == null) {
                failure("scan error");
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

        AQUtility.debug("join took", status.getDuration());

        callback.callback("wifi", result, status);		
    }



    private void failure(String message){
        status.code(-1).message(message).done();        
        callback.callback("wifi", null, status);
    }



    /**
     * Builds a pre-shared-key profile with the SSID and key wrapped in double quotes, which
     * WifiConfiguration expects for text values; for example, ssid Office becomes "\"Office\"".
     */
    private static WifiConfiguration createConfig(String ssid, String password) {

        WifiConfiguration newConf = new WifiConfiguration();
        newConf.SSID = quote(ssid);

        newConf.preSharedKey = quote(password);
        newConf.status = WifiConfiguration.Status.ENABLED;

        return newConf;

    }

    private static String quote(String s) {
        return "\"" + s + "\"";
    }

    private void setupWifiListen() {
        br = new BroadcastReceiver() {

            @Override
            public void onReceive(Context ctx, Intent intent) {
                AQUtility.debug("action", intent.getAction());

                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        -1);

                String stateDesc;

                // stateDesc is only logged; success is decided by isConfirmedConnected, whatever
                // the state extra says.
                switch (state) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        stateDesc = "it is disabled";
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        stateDesc = "it is switching off";
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        stateDesc = "it is enabled";
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        stateDesc = "wifi is getting enabled";
                        break;
                    default:
                        stateDesc = "not working properly";
                }			

                AQUtility.debug("state", state + ":" + stateDesc);

                WifiConfiguration res = WifiUtility.isConfirmedConnected(ctx, ssid);

                // A non-null result means WifiUtility confirmed a connection to ssid; each such
                // broadcast posts again, and isCalled keeps the handler to one notification.
                if(res != null){
                    AQUtility.debug("connected!" + res.SSID);
                    success(res);
                }

            }
        };


        WifiUtility.register(br);		
    }

    /**
     * Unlike the no-argument success, this overload does not notify the handler; it records the
     * confirmed configuration and queues run with delay 0, so delivery happens outside onReceive.
     */
    private void success(WifiConfiguration result){
        this.result = result;

        AQUtility.postDelayed(this, 0);
    }


}
