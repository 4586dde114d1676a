/*
 * Connects to one Wifi Direct device and reports WifiP2pInfo to the handler, or null on failure.
 * If WifiUtility reports p2p off, async fails at once with "p2p not enabled". Otherwise it
 * registers a receiver for connection-changed broadcasts, calls connect with the device address,
 * and schedules run after timeout. Each broadcast requests connection info, and the first info
 * that has a group owner address is stored and run is posted. run reports once, and clean
 * unregisters the receiver and removes pending posts.
 */
package com.elvovia.base.callback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.elvovia.util.WifiUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import java.util.Arrays;

/**
 * A helper class to connect a device using WifiDirect
 */
public class WifiDirectJoinCallback implements Runnable, WifiP2pManager.ConnectionInfoListener{

    private WifiP2pManager wm;
    private WifiP2pDevice device;
    private WifiP2pManager.Channel ch;



    private Context context;

    private BroadcastReceiver br;


    private WeakCallback callback;




    private int timeout;


    private WifiP2pInfo result;



    private AjaxStatus status;

    public WifiDirectJoinCallback(Context ctx, WifiP2pManager wm, WifiP2pManager.Channel ch, WifiP2pDevice device, int timeout, Object handler, String callback){

        this.context = ctx;



        this.callback = new WeakCallback(handler, callback, WifiP2pInfo.class);


        this.wm = wm;
        this.ch = ch;
        this.device = device;
        this.timeout = timeout;

    }

    public void async() {

        status = new AjaxStatus();

        boolean enabled = WifiUtility.isP2pEnabled();

        if(!enabled){

            // Goes through callback so the isCalled check and failure path apply; result is still
            // null, so this message becomes the failure text.
            callback("p2p not enabled");


            return;
        }


        register();

        WifiP2pConfig config = new WifiP2pConfig();
        // Only the device address is set; the other config fields keep their WifiP2pConfig
        // defaults.
        config.deviceAddress = device.deviceAddress;

        AQUtility.debug("p2p config for connect", config);

        // Both listener branches only log, so a rejected connect ends as "join timeout" when run
        // fires.
        wm.connect(ch, config, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
                AQUtility.debug("join onSuccess");

            }

            @Override
            public void onFailure(int reason) {
                AQUtility.debug("connect failure", reason);
                WifiUtility.dumpWifiConnectError(reason);

            }
        });

        AQUtility.postDelayed(this, timeout);
    }

    private void register(){
        // register may run only once per instance; a second async call on the same object throws
        // here instead of adding a second receiver.
        if(br != null){
            throw new IllegalStateException();
        }

        br = new BroadcastReceiver(){

            @Override
            public void onReceive(Context arg0, Intent arg1) {

                //connection changed

                wm.requestConnectionInfo(ch, WifiDirectJoinCallback.this);

            }

        };

        WifiUtility.register(br, Arrays.asList(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));		
    }


    public void run() {
        callback();
    }


    private void callback() {
        callback(null);
    }

    private void callback(String info) {


        if(callback.isCalled()){
            return;
        }

        try{

            if (result == null) {
                // With no message, as on the timeout run, the failure reads "join timeout".
                failure(info != null ? info : "join timeout");
            } else {
                success();
            }

        }catch(Exception e){
            AQUtility.report(e);
        }

    }

    private void clean(){
        if(br != null){
            WifiUtility.unregister(br);
            br = null;
        }

        AQUtility.removePost(this);
    }


    private void success(){
        status.done();

        AQUtility.debug("scan took", status.getDuration());

        callback.callback("wifi", result, status);		
        clean();
    }



    private void failure(String message){
        status.code(-1).message(message).done();        
        callback.callback("wifi", null, status);
        clean();
    }

    public void onConnectionInfoAvailable(WifiP2pInfo result) {
        AQUtility.debug("onConnectionInfoAvailable", result);
        // Info without a group owner address is treated as not yet connected, so the wait
        // continues until another broadcast or the timeout.
        if(result == null || result.groupOwnerAddress == null){
            AQUtility.debug("no info returned", result);
        }else{
            this.result = result;
            // Posting moves delivery into run; clean then removes the timeout post that is still
            // pending.
            AQUtility.post(this);
        }
    }


}
