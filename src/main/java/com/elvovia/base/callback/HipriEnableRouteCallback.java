/*
 * Brings up the high-priority mobile network, resolves each host to an IPv4 address and, before
 * Android M, requests a route to it over that network. It reports the last address through the
 * base timeout callback. work() moves asyncWork off the calling thread. A static cache shared by
 * all instances skips repeat DNS lookups. routeHostWith3G is a fire-and-forget helper with a 15000
 * ms timeout whose handler only logs.
 */
package com.elvovia.base.callback;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HipriEnableRouteCallback extends AbstractTimeoutCallback<Integer> {	
	private List<String> hosts; 
	private Context context;
	private ConnectivityManager cm;
	
	/**
	 * Static and synchronized because several instances may run asyncWork on background threads at
	 * once.
	 */
	private static Map<String, Integer> dnsMap = Collections.synchronizedMap(new HashMap<String, Integer>());
	private static EmptyHandler handler = new EmptyHandler();
	
	public HipriEnableRouteCallback(Context context, String host, Object handler, String callback, int timeout){
		this(context, Arrays.asList(new String[]{host}), handler, callback, timeout);
	}
	
	public HipriEnableRouteCallback(Context context, List<String> hosts, Object handler, String callback, int timeout){
		super(Integer.class, handler, callback, timeout);	
		this.context = context;
		this.hosts = new ArrayList<String>();
		for(String host: hosts) {
			this.hosts.add(extractHost(host));
		}
		cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	@Override
	protected String getUrl(){
		// Requires at least one host; an empty list throws IndexOutOfBoundsException here.
		return hosts.get(0);
	}
	
	@Override
	protected void work(){
		// asyncWork is invoked by name, so it must stay public and keep that name.
		AQUtility.postAsync(this, "asyncWork");
	}
	
	public void asyncWork(){		
		if(!enable3G()){
			failure("3g enable failed");
			return;
		}
		
		// After the loop, i holds the last host's address, so that is the value passed to success.
		Integer i = -1;
		for(String host: hosts) {
			i = dnsMap.get(host);
			if(i == null) {
				i = lookupIp(host);			
			}else{
				AQUtility.debug("lookup hit!");
			}
			// The cache is written only after this check, so a failed lookup is never cached and
			// is retried next time.
			if(i == -1){
				failure("ip lookup failed");
				return;
			}
			dnsMap.put(host, i);
			AQUtility.debug("ip", i);
			// From Android M on, lookups still run but no route is requested.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) AQUtility.debug("route", cm.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, i));
		}
		success(i);
	}
	
	private boolean enable3G(){
			
		if(cm == null){
			AQUtility.debug("ConnectivityManager is null, cannot try to force a mobile connection");
			return false;
		}
		
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
		if(ni == null) return false;
		
		if(ni.isConnectedOrConnecting()) return true;
		
		if(!ni.isAvailable()) return false;
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) cm.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
		
		AQUtility.time("3g wake");
		
		// Polls up to 30 times at 500 ms intervals, about 15 seconds in all; an interrupt ends
		// polling early as a failure.
		for(int i = 0; i < 30; ++i) {
			try{
				if((ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI)).getState().compareTo(NetworkInfo.State.CONNECTED) == 0) {
					AQUtility.timeEnd("3g wake", 0);
					return true;
				}else{
					Thread.sleep(500);
				}
			}catch(InterruptedException e) {
				break;
			}
		}
		AQUtility.timeEnd("3g wake", 0);
		
		return false;
	}
	
	private int lookupIp(String host) {
		
		int result = lookupHost(host);
		if(-1 == result){
			AQUtility.debug("Wrong host address transformation, result was -1");
			return -1;
		}
		return result;
	}
	
	private String extractHost(String target) {
		return Uri.parse(target).getHost();
	}
	
	private static int lookupHost(String hostname) {
		InetAddress inetAddress;
		
		AQUtility.time("nslookup");
		try {
			inetAddress = InetAddress.getByName(hostname);
		} catch (UnknownHostException e) {
			return -1;
		}
		AQUtility.timeEnd("nslookup", 0);
		
		byte[] addrBytes;
		int addr;
		
		addrBytes = inetAddress.getAddress();
		addr = ((addrBytes[3] & 0xff) << 24)
				| ((addrBytes[2] & 0xff) << 16)
				| ((addrBytes[1] & 0xff) << 8)
				| (addrBytes[0] & 0xff);
		
		return addr;
	}
	
	private static class EmptyHandler {
		/**
		 * The signature matches the (String, Integer, AjaxStatus) types that WeakCallback looks up
		 * for an Integer result.
		 */
		public void routeCb(String target, Integer ip, AjaxStatus status) {
			AQUtility.debug("ga reroute", ip +":"+ target);
		};
	}
	
	public static void routeHostWith3G(Context context, String host) {
		String url = "http://" + host;
		new HipriEnableRouteCallback(context, url, handler, "routeCb", 15000).async();
	}	
}
