/*
 * Discovers Wifi Direct peers until one named deviceId appears, then reports the whole peer list
 * to the handler, or null on failure. If WifiUtility reports p2p off, async fails at once with
 * "p2p not enabled". Otherwise it registers a receiver for peers-changed broadcasts, starts
 * discovery, and schedules run after timeout. Each broadcast requests the peer list, and
 * onPeersAvailable keeps only a list that contains the wanted name, then posts run. run reports
 * once, and clean unregisters the receiver and removes pending posts.
 */
package com.elvovia.base.callback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import com.elvovia.util.WifiUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import java.util.Arrays;

/**
 * A helper callback that discovers Wifi Direct peers until a device with the given name is found.
 */
public class WifiDirectScanCallback implements Runnable, WifiP2pManager.PeerListListener {

    private WifiP2pManager wm;
    
    private String deviceId;

    private Context context;

    private BroadcastReceiver br;
    private WeakCallback callback;

    private int timeout;


    /**
     * Set only when a list contains the device, so a non-null value means the device was found.
     */
    private WifiP2pDeviceList result;


    private AjaxStatus status;

    private WifiP2pManager.Channel ch;

    /**
     * A helper callback to scan for a Wifi Direct device whose name matches deviceId.
     */
    public WifiDirectScanCallback(Context ctx, WifiP2pManager wm, WifiP2pManager.Channel ch, String deviceId, int timeout, Object handler, String callback){

        this.context = ctx;

        this.callback = new WeakCallback(handler, callback, WifiP2pDeviceList.class);

        this.wm = wm;
        this.ch = ch;
        this.timeout = timeout;
        this.deviceId = deviceId;
    }

    public void async() {

        status = new AjaxStatus();

        boolean enabled = WifiUtility.isP2pEnabled();

        if(!enabled){

            callback("p2p not enabled");


            return;
        }


        register();

        // Discovery failures are only logged; they end as "scan timeout" when the timeout run
        // fires.
        wm.discoverPeers(ch, new WifiP2pManager.ActionListener() {			

            @Override
            public void onSuccess() {
                AQUtility.debug("scan onSuccess");

            }

            @Override
            public void onFailure(int reason) {
                AQUtility.debug("scan onFailure", reason);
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
                // The broadcast is used only as a trigger; the current list comes back
                // asynchronously to onPeersAvailable.
                requestPeers();
            }
            
        };
        
        WifiUtility.register(br, Arrays.asList(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));    
    }
    
    private void requestPeers(){       
        AQUtility.debug("scan request peers");    
        wm.requestPeers(ch, this);        
    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList result) {
        
        // Lists without the device are ignored, so peer updates that lack it keep the scan going
        // until the timeout.
        if(findDevice(result, deviceId) == null){
            return;
        }
        
        this.result = result;
        
        AQUtility.post(this);
        
    }


    private WifiP2pDevice findDevice(WifiP2pDeviceList list, String ssid){

        WifiP2pDevice fd = null;

        // A null list is treated as not found.
        if(list == null){
            return null;
        }

        for(WifiP2pDevice d: list.getDeviceList()){
            // The first exact, case-sensitive name match wins; deviceId must be non-null because
            // equals is called on it.
            if(ssid.equals(d.deviceName)){
                fd = d;
                break;                            	
            }
        }   

        return fd;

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
                // With no message, as on the timeout run, the failure reads "scan timeout".
                failure(info != null ? info : "scan timeout");
            } else {
                success();
            }

        }catch(Exception e){
            AQUtility.report(e);
        }

    }

    private void clean(){
        if(br != null){
            AQUtility.debug("unregister scan cb's br");
            WifiUtility.unregister(br);
            br = null;
        }

        // Removes the pending timeout post so run does not report a second time.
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


}
