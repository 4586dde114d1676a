/*
 * Runs a Wi-Fi scan and reports to a weakly held target method. The report is a WifiManager on
 * success, or null with a failed AjaxStatus. async() registers a broadcast receiver, may narrow
 * the frequency band, starts the scan and posts this object as a timeout runnable. When the
 * receiver is satisfied, it stores the manager and reposts this runnable with no delay, so both
 * the timeout path and the receiver path finish in run(). run() decides the outcome, and
 * callback() delivers it, unregisters the receiver and cancels the pending post.
 */
package com.elvovia.base.callback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.elvovia.base.data.Wifi;
import com.elvovia.util.WifiUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import java.util.List;

public class WifiScanCallback implements Runnable{
	
	private Context context;
	private List<Wifi> wifis;
	private int timeout;
	private WeakCallback callback;
	private WifiManager result;
	private AjaxStatus status;
	private BroadcastReceiver br;
	
	private List<String> ssids;
	private List<Wifi> bestWifis;
	
	/**
	 * Stays true until the first scan result fails the best-network check. The receiver then
	 * switches to the automatic band, and from then on any matched SSID is accepted.
	 */
	private boolean firstScan;
	
	public WifiScanCallback(Context context, List<Wifi> wifis, int timeout, Object target, String callback) {
		
		this.context = context;
		this.callback = new WeakCallback(target, callback, WifiManager.class);
		this.timeout = timeout;
		this.wifis = wifis;
		
		// For a null or empty list, ssids and bestWifis stay null, so the receiver reports the
		// first scan result without any matching.
		if(wifis != null && wifis.size() > 0){
			ssids = WifiUtility.getSsids(wifis);
			bestWifis = WifiUtility.getBestWifis(wifis);
			AQUtility.debug("best wifi", bestWifis);
		}
		
		firstScan = true;
		
	}
	
	private List<String> getSsids(){
		return ssids;
	}
	
	private List<Wifi> getBestWifis(){
		return bestWifis;
	}
	
	private List<Wifi> getWifis(){
		return wifis;
	}
	
	public void async() {
		
		// Created before the enabled check because failure() writes into status.
		status = new AjaxStatus();

		final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (!wm.isWifiEnabled()) {
			failure("wifi not enabled");
			return;
		}
		
		br = new BroadcastReceiver() {		    
			
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	
		    	final String action = intent.getAction();
		    	
		    	if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
		    	
		    		final WifiManager aw = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		    		List<String> ssids = getSsids();
		    		
		    		if(ssids != null && ssids.size() > 0){
		    			
		    			List<Wifi> bestWifis = getBestWifis();
		    			
		    			List<String> matched = WifiUtility.wifiScanned(aw, ssids);
		    			
		    			WifiUtility.dumpScanResult("br result for " + ssids.toString(), aw.getScanResults());
		    			
		    			// On the first result only a match against bestWifis counts; otherwise the
		    			// band is reset to automatic and one more scan is started. Later results
		    			// accept any match and keep rescanning until one appears or the timeout
		    			// fires.
		    			if(firstScan){
		    				
		    				if(bestWifis != null && WifiUtility.wifisContainSsids(bestWifis, matched)){		    					
		    					callback(aw);
		    				}else{
		    					
		    					firstScan = false;
		    					AQUtility.debug("scan", "set Auto freq band");
		    					// 0 = automatic frequency band
		    					WifiUtility.setFrequencyBand(context, 0);
		    					
		    					boolean inited = aw.startScan();
		    					AQUtility.debug("rescan inited", inited);
		    					
		    				}
		    				
		    			}else{
		    				
		    				if(matched.size() > 0){
		    					callback(aw);
		    				}else{
		    					boolean inited = aw.startScan();
		    					AQUtility.debug("rescan inited", inited);
		    				}
		    				
		    			}
		    			
		    		}else{
		    			// With no wanted SSIDs, any completed scan counts as a result.
		    			callback(aw);		    			
		    			WifiUtility.dumpScanResult("br result", aw.getScanResults());		    			
		    		}
		    		
		    	} 
		    	
		    }
		    
		};
		
		WifiUtility.register(br);
		
		// If any best network reports band 1, the scan starts on 5 GHz; the receiver widens the
		// band again when the first result is not good enough.
		List<Wifi> wifis = this.bestWifis;
		if(wifis != null){
			for(Wifi w: wifis){
				if(w.getBand() == 1){
					AQUtility.debug("scan", "set 5G freq band");
					// 1 = 5GHz frequency band
					WifiUtility.setFrequencyBand(context, 1);
					break;
				}
			}
		}
		
		boolean inited = wm.startScan();
		AQUtility.debug("scan initied", inited);		
		// The timeout is only armed when the scan started; otherwise the receiver is removed at
		// once and a failure is reported.
		if(inited){		
			AQUtility.postDelayed(this, timeout);
		}else{
			WifiUtility.unregister(br);
			failure("unable to start scan");
		}

	}
	
	/**
	 * Runs either after the timeout or right after the receiver called callback(aw). A fresh match
	 * sets result, but a result already stored by the receiver is kept even when this check finds
	 * none. Only when both are absent does the target get "scan error".
	 */
	@Override
	public void run() {		
		
		WifiManager aw = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
		List<String> matches = WifiUtility.wifiScanned(aw, ssids);
		
		if(matches.size() > 0){
			result = aw;
		}
		
		callback();
		
	}

	/**
	 * Finishes through a zero-delay post instead of inline, so the final match check and the
	 * cleanup go through the same path as the timeout.
	 */
	private void callback(WifiManager result){
		this.result = result;
		AQUtility.postDelayed(this, 0);
	}
	
	private void callback(){
		
		// Skips delivery and cleanup once callback.isCalled() is true, since both the timeout post
		// and a receiver post can reach this method.
		if(callback.isCalled()){
			return;
		}
		
		try {

			if(result == null){
				failure("scan error");
			}else{
				success();				
			}
			
		} catch (Exception e) {
			AQUtility.report(e);
		}	
		
		if(br != null){
			AQUtility.debug("unregister scan cb's br");
			WifiUtility.unregister(br);
			br = null;
		}
		
		// Cancels the pending timeout post, so a success found by the receiver does not lead to a
		// second run().
		AQUtility.removePost(this);
		
	}
	
	private void success(){
		status.done();
		AQUtility.debug("scan took", status.getDuration());
		callback.callback("wifi", result, status);
	}
	
	
	private void failure(String msg){
		status.code(-1).message(msg).done();
		callback.callback("wifi", null, status);
	}
	

}
