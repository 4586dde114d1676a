/*
 * Turns Wifi Direct on and reports a WifiP2pGroup to the handler when p2p looks usable, or null on
 * timeout. If WifiUtility already reports p2p enabled, async succeeds at once. Otherwise it
 * registers a receiver for p2p state changes, asks WifiUtility to enable Wifi Direct, requests
 * connection info and peers, and schedules run after timeout. Any of three signals sets result and
 * posts run: a non-null group, a non-empty peer list, or non-null connection info while p2p is
 * enabled. run reports once, and clean then unregisters the receiver and drops pending posts.
 */
package com.elvovia.base.callback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.elvovia.util.WifiUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import java.util.Arrays;

/**
 * A helper callback that enables Wifi Direct and reports once it is available.
 */
public class WifiDirectEnableCallback implements Runnable, WifiP2pManager.GroupInfoListener, WifiP2pManager.PeerListListener, WifiP2pManager.ConnectionInfoListener{

    private WifiP2pManager wpm;

    private Context context;

    private BroadcastReceiver br;
    private WeakCallback callback;
    private int timeout;

    /**
     * A non-null value is the only success signal; the groups built with new WifiP2pGroup() carry
     * no data and serve only as that marker.
     */
    private WifiP2pGroup result;

    private boolean completed = false;

    private AjaxStatus status;

    private WifiP2pManager.Channel ch;

    public WifiDirectEnableCallback(Context ctx, WifiP2pManager wpm, WifiP2pManager.Channel ch, int timeout, Object handler, String callback){

        this.context = ctx;

        this.timeout = timeout;

        this.wpm = wpm;

        this.ch = ch;

        this.callback = new WeakCallback(handler, callback, WifiP2pGroup.class);

    }

    public void async() {

        status = new AjaxStatus();

        boolean enabled = WifiUtility.isP2pEnabled();

        if(enabled){
            // When p2p is already enabled, a placeholder group still goes through the posted path,
            // so the handler runs later and not inside async.
            result = new WifiP2pGroup();
            callback();
        }else{
            enableWifiDirect();
            // Called here as well as from the receiver's enabled branch, so peers or connection
            // info that are already available can end the wait before any state broadcast arrives.
            this.requestInfo();
            // If no signal has set result when this fires, callback reports "wifi enable failed".
            AQUtility.postDelayed(this, timeout);
        }


    }

    public void run() {
        callback();
    }

    private void requestInfo(){

        wpm.requestConnectionInfo(ch, this);
        wpm.requestPeers(ch, this);
        AQUtility.debug("wifi direct requested");
    }

    private void callback(WifiP2pGroup wi) {				
        result = wi;
        // Delay 0 moves delivery out of the system listener into a queued run. Several signals may
        // each post, and the isCalled check keeps all but the first from reporting.
        AQUtility.postDelayed(this, 0);

        AQUtility.debug("post!");
    }

    private void callback() {


        // The timeout run and every posted signal all land here, so this check limits the handler
        // to one notification.
        if(callback.isCalled()){
            return;
        }

        try{

            if (result == null) {
                failure("wifi enable failed");
            } else {
                success();
            }

        }catch(Exception e){
            // An exception thrown while notifying is reported here rather than propagating out of
            // run.
            AQUtility.report(e);
        }

    }

    private void clean() {

        if (br != null) {
            WifiUtility.unregister(br);
            br = null;
        }
        // Removes the pending timeout post so run does not fire again after the result is
        // delivered.
        AQUtility.removePost(this);
    }

    private void success(){
        status.done();

        AQUtility.debug("enabled took", status.getDuration());

        callback.callback("wifi", result, status);
        clean();
    }

    private void failure(String message){
        status.code(-1).message(message).done();        
        callback.callback("wifi", null, status);
        clean();
    }

    private void enableWifiDirect() {
        setupWifiListen();

        WifiUtility.enableWifiDirect(context, wpm, ch);

    }

    private void setupWifiListen() {
        br = new BroadcastReceiver() {

            @Override
            public void onReceive(Context ctx, Intent intent) {

                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);

                // Any other state, including -1 when the extra is missing, leaves the wait to the
                // timeout unless a result has already arrived.
                if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {


                    AQUtility.debug("p2p enabled");

                    requestInfo();

                } else{
                    AQUtility.debug("p2p not enabled");
                    if (result != null) {
                        callback();
                    }
                }

            }
        };


        WifiUtility.register(br, Arrays.asList(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION));		
    }

    public void onGroupInfoAvailable(WifiP2pGroup group) {
        AQUtility.debug("onGroupInfoAvailable", group);
        if(group == null){
            return;
        }


        callback(group);
    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList list) {

        AQUtility.debug("onPeersAvailable", list);

        // Only a non-empty list counts; an empty list leaves the wait running.
        if(list != null && list.getDeviceList().size() > 0){
            callback(new WifiP2pGroup());
        }

    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {

        AQUtility.debug("onConnectionInfoAvailable", info);

        // Non-null connection info counts as enabled once the p2p state is enabled.
        if(info == null || !WifiUtility.isP2pEnabled()){
            return;
        }

        callback(new WifiP2pGroup());
    }




}
