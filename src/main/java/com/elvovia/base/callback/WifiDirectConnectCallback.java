/*
 * Chains three asynchronous steps to connect to a Wifi Direct peer: WifiDirectEnableCallback
 * reports a group to enabledCb, WifiDirectScanCallback reports a peer list to scanCb, and
 * WifiDirectJoinCallback reports connection info to joinCb. A null group, a null list, or a list
 * with no device named deviceId ends the chain with a failure sent to the handler. The join result
 * is stored in result, and run, posted to the handler queue, turns it into success or failure. All
 * outcomes share the single AjaxStatus that async creates.
 */
package com.elvovia.base.callback;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

/**
 * Helper util for connecting a Wifi Direct device.
 * <p>
 * It will firstly enable wifi direct, then scan for peers, find a matched device basing on the device name, try to join it.
 * <p>
 * Timeout will be applied for scanning and joining process. If joining does not complete in time, the action will completed with failure.
 */
public class WifiDirectConnectCallback implements Runnable {

    private WifiP2pManager wpm;
    private WifiP2pManager.Channel ch;
    private String deviceId;

    /**
     * Created in async and used by every outcome, so async must be called before any of the step
     * callbacks can arrive.
     */
    private AjaxStatus status;

    private WeakCallback callback;
    private Context context;
    private int timeout;

    private WifiP2pInfo result;
    private boolean completed = false;

    public WifiDirectConnectCallback(Context ctx, WifiP2pManager wpm, WifiP2pManager.Channel ch, String deviceId, int timeout, Object handler, String callback){
        this.deviceId = deviceId;
        this.context = ctx;
        this.timeout = timeout;

        this.wpm = wpm;
        this.ch = ch;

        // The handler method named by callback receives ("wifi", WifiP2pInfo or null, AjaxStatus).
        this.callback = new WeakCallback(handler, callback, WifiP2pInfo.class);
    }

    public void async() {

        status = new AjaxStatus();

        // The strings "enabledCb", "scanCb" and "joinCb" must match public method names on this
        // class, because each step receives this object and a method name to call back.
        new WifiDirectEnableCallback(context, wpm, ch, timeout, this, "enabledCb").async();

    }

    public void enabledCb(String url, WifiP2pGroup group, AjaxStatus status){

        AQUtility.debug("wdc enabledCb", group);

        // A null group is the enable step's failure signal; any non-null group counts as enabled,
        // including the empty group that step builds itself.
        if(group == null){
            failure("wifi direct enable failed");
            return;
        }else{
            asyncScan();
        }
    }

    private void asyncScan(){

        // The scan uses a fixed 10000 ms, not the timeout passed to the constructor.
        new WifiDirectScanCallback(context, wpm, ch, deviceId, 10000, this, "scanCb").async();

    }

    public void scanCb(String url, WifiP2pDeviceList list, AjaxStatus status){

        AQUtility.debug("wdc scanCb", list);

        if(list == null){
            failure("no devices founded");
            return;
        }



        // The scan step reports only a list that already holds a device named deviceId, so this
        // lookup repeats the match to get the device object for joining.
        WifiP2pDevice dev = findDevice(list, deviceId);

        if(dev == null){
            failure("no matched device founded");
        }else{
            asyncJoin(dev);
        }

    }

    /**
     * Returns the first device whose deviceName equals ssid exactly, case-sensitive, or null if
     * none matches; ssid must be non-null because equals is called on it.
     */
    private WifiP2pDevice findDevice(WifiP2pDeviceList list, String ssid){

        WifiP2pDevice fd = null;

        for(WifiP2pDevice d: list.getDeviceList()){
            if(ssid.equals(d.deviceName)){
                fd = d;
                break;                            	
            }
        }   

        return fd;

    }

    private void asyncJoin(WifiP2pDevice dev){

        // Like the scan, the join uses a fixed 10000 ms timeout.
        new WifiDirectJoinCallback(context, wpm, ch, dev, 10000, this, "joinCb").async();

    }

    public void joinCb(String url, WifiP2pInfo info, AjaxStatus status){

        AQUtility.debug("joinCb", info);

        // Null and non-null info both go through run, where null becomes the "wifi connect failed"
        // failure.
        callback(info);

    }



    public void run() {

        // Returns without reporting once isCalled is true, so the handler is not notified a second
        // time.
        if(callback.isCalled()){
            return;
        }

        if (result == null) {
            failure("wifi connect failed");
        } else {
            success();
        }
        // Removes any other pending post of this runnable.
        AQUtility.removePost(this);
    }

    private void callback(WifiP2pInfo wi) {				
        result = wi;
        AQUtility.post(this);
    }

    private void success(){
        status.done();		
        callback.callback("wifi", result, status);		
    }

    private void failure(String message){
        // Code -1 marks the failure, and the handler receives a null result together with the
        // message.
        status.code(-1).message(message).done();        
        callback.callback("wifi", null, status);
    }


}
