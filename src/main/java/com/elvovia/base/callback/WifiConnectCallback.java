/*
 * Connects to the best reachable network from a list. It succeeds at once if any listed SSID is
 * already connected; otherwise it enables Wi-Fi if needed, scans and joins. Helper callbacks hold
 * this object weakly and call back the public enableCb, scanCb and joinCb by name. A delayed post
 * of this object fails with "wifi connect failed" after the timeout unless a result was already
 * delivered. sync() blocks for up to twice the timeout.
 */
package com.elvovia.base.callback;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.elvovia.base.data.Wifi;
import com.elvovia.util.WifiUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Connect to Wifi callback
 * 
 *
 */
public class WifiConnectCallback implements Runnable {
	
	private WeakCallback callback;
	private AjaxStatus status;
	private WifiConfiguration result;

	private List<Wifi> wifis;
	private Wifi joinWifi;
	private List<String> ssids;
	private Context context;
	private WifiManager wm;
	
	private int timeout;
	
	
	public WifiConnectCallback (Context context, Wifi w, int timeout, Object handler, String method) {
		this(context, Arrays.asList(w), timeout, handler, method);
	}
	
	public WifiConnectCallback (Context context, List<Wifi> wifis, int timeout, Object handler, String method) {
		this.context = context;
		joinWifi = null;
		this.wifis = wifis;
		ssids = new ArrayList<String>();
		ssids = WifiUtility.getSsids(wifis);
		// The handler method must accept (String, WifiConfiguration, AjaxStatus); the url argument
		// is always "wifi".
		this.callback = new WeakCallback(handler, method, WifiConfiguration.class);
		this.timeout = timeout;
	}
	
	
	public void async () {
		// status and wm are set only here, so async() must run before any callback or delivery
		// that uses them.
		status = new AjaxStatus();
		wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);		
		
		WifiConfiguration config = isConnected();
		if (config != null) {
			success(config);
			return;
		}
		
		if (wm.isWifiEnabled()) {
			asyncScan();
		} else {
			// The callback name "enableCb" must match the public method below, which is found by
			// name.
			new WifiEnableCallback(context, timeout, WifiConnectCallback.this, "enableCb").async();
		}
		AQUtility.postDelayed(WifiConnectCallback.this, timeout);
	}

	public void enableCb(String url, WifiConfiguration json, AjaxStatus status) {
		if (json == null) {
			// A null configuration from the enable step means it failed; its status message is
			// passed on.
			failure(status.getMessage());
		} else {
			WifiConfiguration config = isConnected();
			if (config != null) {
				success(config);
			} else {
				asyncScan();
			}
			
		}
	}

	private void asyncScan() {
		List<String> ssidsLast = WifiUtility.wifiScanned(wm, ssids);
		// Joins straight away only when the last scan already shows an SSID from the best
		// networks; otherwise a fresh scan is started.
		if (ssidsLast.size() > 0 
				&& WifiUtility.wifisContainSsids(WifiUtility.getBestWifis(wifis), ssidsLast)) {			
			joinWifi = WifiUtility.getBestWifi(wifis, ssidsLast);
			if (joinWifi == null) {
				// Nothing is delivered here; the pending timeout post reports the failure later.
				return;
			}
			AQUtility.debug("join wifi", joinWifi.getSsid());

			asyncJoin();
		} else {
			new WifiScanCallback(context, wifis, timeout, this, "scanCb").async();
		}
	}

	public void scanCb(String url, WifiManager wm, AjaxStatus status) {
		WifiConfiguration config = isConnected();
		if (config != null) {
			success(config);
			return;
		}
		
		List<String> ssidsLast = WifiUtility.wifiScanned(wm, ssids);
		// With no listed SSID in the scan, nothing more happens and the timeout post fails the
		// request.
		if (ssidsLast.size() > 0) {
			joinWifi = WifiUtility.getBestWifi(wifis, ssidsLast);
			if (joinWifi == null) {
				return;
			}
			AQUtility.debug("join wifi", joinWifi.getSsid());
			asyncJoin();
		}
	}

	private void asyncJoin() {
		AQUtility.debug("do async join");		
		// The join step has its own fixed 10000 ms timeout, independent of this.timeout.
		new WifiJoinCallback(context, 
				joinWifi.getSsid(), 
				joinWifi.getCode(), 
				10000, 
				this, 
				"joinCb").async();		
	}

	public void joinCb(String url, WifiConfiguration config, AjaxStatus status) {
		if (config != null) {
			success(config);
		} else {
			failure(status.getMessage());
		}
	}
	
	private void wake(){
		try{
			synchronized(this) {
				notifyAll();
			}
		}catch(Exception e){
			AQUtility.report(e);
		}		
	}
	
	public void sync(){
		async();
		try{	
			synchronized(this) {
				if (!callback.isCalled()) {
					// Waits twice the timeout, leaving the timeout post time to fire and wake this
					// first.
					wait(timeout * 2);
				}
			}
		}catch(Exception e){
			AQUtility.report(e);
		}
	}
	
	@Override
	public void run(){
		
		// After any delivery, the timeout run is a no-op, so the handler is called only once.
		if(callback.isCalled()) return;
		
		if(result == null){
			failure("wifi connect failed");
		}else{
			success();
		}		
		
		// Cancels the pending delayed post of this object.
		AQUtility.removePost(this);
	}
	
	private void success(WifiConfiguration result){
		int networkId = result.networkId;
		this.result = result;
		success();
	}
	
	private void success(){
		status.done();
		callback.callback("wifi", result, status);
		wake();		
	}
	
	
	private void failure(String msg){		
		// Code -1 marks the failure for the handler, with the message naming the step that failed.
		status.code(-1).message(msg).done();
		callback.callback("wifi", null, status);
		wake();
	}
	
	/**
	 * Checks the list in order and returns the configuration of the first SSID reported as
	 * connected, or null.
	 */
	private WifiConfiguration isConnected() {
		WifiConfiguration config = null;
		for (Wifi w : wifis) {
			config = WifiUtility.isConnected(context, w.getSsid());
			if (config != null) {
				return config;
			}
		}
		
		return null;
	}

}
