/*
 * Application-wide setup and glue for the app process: on start it configures AQuery networking
 * and bitmap caches, installs a crash handler and can preallocate heap. Every reported throwable
 * goes through report(), which sends it to BugSense and, by default, posts the stack trace to the
 * server's status endpoint. Push messages arrive by two paths that both end in handlePushMessage:
 * GCM registration (registerPush, then regGcmCb, then a server register call) and a channel
 * connection (registerChannel, then channelRegisterCb opening a ChannelAPI whose update events are
 * wrapped in a Bundle). Static helpers reach the application through the context AQUtility stores,
 * so they need onCreate to have run first.
 */
package com.elvovia.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.elvovia.base.callback.GcmRegisterCallback;
import com.elvovia.channel.ChannelAPI;
import com.elvovia.gcm.PushListener;
import com.elvovia.util.PrefUtility;
import com.androidquery.AQuery;
import com.androidquery.auth.AccountHandle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.soda.mobile.android.R;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class MainApplication extends Application implements Thread.UncaughtExceptionHandler, ChannelAPI.ChannelAPIEventListener{

	public static final String MOBILE_AGENT = "Mozilla/5.0 (Linux; U; Android 2.2) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533";
	
	/**
	 * Class name of the last activity given to registerActiveActivity; unregisterActive sets it
	 * back to null, which is what isActive tests.
	 */
	private static String activeName;
	
	/**
	 * Copied from getBugSenseId in onCreate; while it is null, reportBugSense only logs.
	 */
	private static String BUGSENSE_API_KEY;
	
	/**
	 * Current channel connection, set in channelRegisterCb and cleared on close or error so that
	 * checkChannelConnection knows to register again.
	 */
	private ChannelAPI channel;
	
	/**
	 * Used as a weak set: keys are the listeners and values are always null, so a listener no
	 * longer referenced elsewhere drops out without a call to unlistenPush.
	 */
	private static WeakHashMap<PushListener, PushListener> pushListeners = new WeakHashMap<PushListener, PushListener>();
	
	@Override
	public void onCreate() {
		// Must come first, because getContext and every static helper here read the context
		// AQUtility stores.
		AQUtility.setContext(this);
		
		if (PrefUtility.isTestDevice()) {
			AQUtility.setDebug(true);
		}
		
		BUGSENSE_API_KEY = getBugSenseId();
		
		installReporter(getApplicationContext());
		
		// Exceptions caught inside AQuery callbacks are routed to uncaughtException, so they are
		// reported like crashes.
		AQUtility.setExceptionHandler(this);
		AQUtility.setCacheDir(null);
		
		// Caps concurrent AQuery requests at 8 and bounds the bitmap caches by entry count and
		// pixel size before any request is made.
		AjaxCallback.setNetworkLimit(8);
		BitmapAjaxCallback.setIconCacheLimit(100);
		BitmapAjaxCallback.setCacheLimit(40);
		BitmapAjaxCallback.setPixelLimit(250 * 1000);
		BitmapAjaxCallback.setSmallPixel(10 * 1000);
		BitmapAjaxCallback.setMaxPixelLimit(2000000);
		
		if(isStrict()){
			strict();
		}
		
		super.onCreate();
		
		// Runs after super.onCreate; subclasses turn it on by overriding isPrelocateMemory.
		if(isPrelocateMemory()){
			preallocate(getApplicationContext());
		}
	}
	
	protected void trustAllSSL() throws Exception {
		SSLContext sslcontext = SSLContext.getInstance("TLS");
		sslcontext.init(null, null, new SecureRandom());

		SSLSocketFactory sf = new CustomSSLSocketFactory(sslcontext);
		sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		AjaxCallback.setSSF(sf);
	}
	
	public boolean shouldReportElvovia(){
		return true;
	}
	
	/**
	 * Both the process-wide crash handler and AQuery's exception handler end here; a subclass can
	 * stop the server report by overriding shouldReportElvovia.
	 */
	public void report(Throwable e){
		AQUtility.debug("check report exception");
		reportBugSense(e);
		if(shouldReportElvovia()){
			reportElvoviaException(e);
		}
	}
	
	public static void reportElvoviaException(Throwable e){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("deviceId", PrefUtility.getDeviceId());
		
		String str = Log.getStackTraceString(e);
		params.put("status", "EXCEPTION");
		params.put("exception", str);
		
		// The callback is looked up by name on the stored context, which is this application, so
		// statusUpdateCb receives the response and only logs it.
		new AQuery(getContext()).ajax(PrefUtility.getServer() + "/api/status", params, JSONObject.class, getContext(), "statusUpdateCb");
	}
		
	public void statusUpdateCb(String url, JSONObject json, AjaxStatus status){
		AQUtility.debug("statusUpdateCb", json);
	}
	
	public static void reportBugSense(Throwable e){
		AQUtility.debug("check report exception");
		
		// Without a key nothing is sent; the throwable is only written to the debug log.
		if(BUGSENSE_API_KEY == null){
			AQUtility.debug(e);
			return;
		}
		
		// Sent only on live builds or test devices, so other runs report nothing to BugSense.
		if (PrefUtility.isLive() || PrefUtility.isTestDevice()) {
			try{
				Exception ex;
				// sendException takes an Exception, so an Error such as OutOfMemoryError is
				// rewrapped as an IllegalStateException carrying the original message and stack
				// trace.
				if(e instanceof Exception){
					ex = (Exception) e;
				}else{
					ex = new IllegalStateException(e.getMessage());
					ex.setStackTrace(e.getStackTrace());
				}
				// A session is opened and closed around each report, so no session state is kept
				// between calls.
				BugSenseHandler.initAndStartSession(getContext(), BUGSENSE_API_KEY);
				BugSenseHandler.sendException(ex);		
				BugSenseHandler.closeSession(getContext());

				AQUtility.debug("bug sense sending exception");			
				AQUtility.debug(ex);

			}catch(Exception ee){
				// Failures while reporting are only logged, so report does not throw back into the
				// crash handler.
				AQUtility.debug(ee);
			}
		}
	}
	
	public static Context getContext(){
		return AQUtility.getContext();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Drops cached bitmaps when the system signals low memory.
		BitmapAjaxCallback.clearCache();
	}

    private static Tracker mTracker;

    /**
     * Gets the default {@link Tracker} for this {@link android.app.Application}.
     *
     * @return tracker
     */
    synchronized public static Tracker getDefaultTracker() {
        // Created lazily on first call; the synchronized method keeps two threads from creating
        // separate trackers.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(getContext());
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }	
	
	public static String get(int id){
		return getContext().getString(id);
	}
	
	public static void registerActiveActivity(Activity act) {
		activeName = act.getClass().getName();
	}
	
	/**
	 * True from registerActiveActivity until unregisterActive; only the class name is kept, not
	 * the activity itself.
	 */
	public static boolean isActive() {
		AQUtility.debug("check active", activeName);
		return activeName != null;
	}
	
	private void strict() {
	}
	
	protected String getBugSenseId(){
		return "YOUR_BUGSENSE_API_KEY";
	}
	
	protected String getGcmSenderId(){
		return null;
	}
	
	protected boolean isStrict(){
		return false;
	}
	
	protected boolean isPrelocateMemory() {
		return false;
	}
	
	protected String getProxy(){
		return null;
	}
	
	protected int getProxyPort(){		
		return 0;
	}
	
	public void handlePushMessage(Context context, Bundle extras) {
		if (extras == null) {
			return;
		}
		
		AQUtility.debug("handle push message");
		
        String msg = extras.getString("message", null);
        AQUtility.debug("message", msg);
        
        // handlePush gets the first chance; listeners receive the message only when it returns
        // false, and a missing "message" extra is passed on as null.
        if(!handlePush(msg)){
        	if(pushListeners.size() > 0){
        		for(PushListener listener: pushListeners.keySet()){
        			listener.handlePush(msg);
        		}
        	}
        }
        
	}
	
	public static void listenPush(PushListener listener){
		pushListeners.put(listener, null);
	}
	
	public static void unlistenPush(PushListener listener){
		pushListeners.remove(listener);
	}
	
	protected boolean handlePush(String msg) {
		return false;
	}
    
    public void handleHttpMessage(HttpRequest request, Map<String, String> params, HttpResponse response, HttpContext context) {
    	AQUtility.debug("handle http message");
    }
    
    /**
     * Looked up by name so the service class may be absent; then null is returned and start or
     * stop does nothing.
     */
    private Class getServiceClass(){
    	Class clazz = null;
    	try {
			clazz = Class.forName("com.elvovia.server.HTTPService");
		} catch (ClassNotFoundException e) {
			AQUtility.debug(e);
		}
    	
    	return clazz;
    }
    
    protected void startHttpService() {		
		Class clazz = getServiceClass();
		if(clazz == null){
			return;
		}
		startService(new Intent(this, clazz));
	}
	
	protected void stopHttpService() {
		Class clazz = getServiceClass();
		if(clazz == null){
			return;
		}
		stopService(new Intent(this, clazz));
	}
	
	public static void unregisterActive() {
		activeName = null;
	}
	
	@Override
	public void uncaughtException(Thread t, Throwable e) {	
		// Reached through AQuery's exception handler; the throwable is reported and not rethrown.
		report(e);
	}
	
	private void installReporter(Context context) {
		try{
			// The process-wide default handler reports the exception and then passes it on to the
			// previous default handler.
			final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
				@Override
				public void uncaughtException(Thread t, Throwable e) {
					try{
						// Reporting sits in try so the previous handler still runs, letting the
						// platform's usual crash handling go ahead even if reporting throws.
						report(e);
					}finally{
						if(previous != null){
							previous.uncaughtException(t, e);
						}
					}
				}
			});
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns -1 if the runtime query fails.
	 */
	private static long getUsedMemorySize() {
        long freeSize = 0L;
        long totalSize = 0L;
        long usedSize = -1L;
        try {
            Runtime info = Runtime.getRuntime();
            freeSize = info.freeMemory();
            totalSize = info.totalMemory();
            usedSize = totalSize - freeSize;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return usedSize;
    }
 
	private static byte[] temp;
	
	/**
	 * Allocates a quarter of the apparently free part of the memory class as one byte array and
	 * drops the reference in finally, so the array is held only briefly.
	 */
	private static void preallocate(Context cxt) {
		try {
			long used = getUsedMemorySize();
			long max = ((ActivityManager) cxt
					.getSystemService(Context.ACTIVITY_SERVICE))
					.getMemoryClass() * 1024 * 1024;
			AQUtility.debug("used", used);
			AQUtility.debug("max", max);
			long avail = max - used;

			AQUtility.debug("avail", avail);
			// With a 64 MB memory class, max is 67,108,864; if 20,000,000 bytes are used, avail is
			// 47,108,864, above the 10,000,000 threshold, and size is 11,777,216.
			if (avail >= 1000 * 10000) {
				int size = (int) avail / 4;
				temp = new byte[size];
				AQUtility.debug("prealloced", size);
			}

		} catch (Throwable t) {
			// Throwable is caught, so an OutOfMemoryError from the allocation is absorbed.
			t.printStackTrace();
		} finally {
			temp = null;
		}
	}
	
	/**
	 * Register push.
	 */
	public void registerPush() {
		registerPush(false);
	}
	
	
    /**
     * Register google push notification.
     * 
     * @param refresh
     */
	public void registerPush(boolean refresh) {

		// A null sender id, the default, turns GCM registration off.
		String senderId = getGcmSenderId();
		if(senderId == null){
			return;
		}
		
		AQUtility.debug("register google push");
		
		// regGcmCb is called by name on this object when registration finishes.
		GcmRegisterCallback cb = new GcmRegisterCallback(this, senderId, this, "regGcmCb");
		cb.refresh(refresh).async();
	}
	
	/**
	 * Register to channel
	 */
	public void registerChannel(){

		String channelUrl = getChannelUrl();
		
		if(channelUrl == null){
			return;
		}
		
		// A null group id makes ajaxDeviceChannelRegister use the device id as the group.
		ajaxDeviceChannelRegister(getChannelGroupId());
	}
	
	/**
	 * Called to check whether channel connections need reregistration
	 */
	public void checkChannelConnection(){
		// The limit is 3,600,000 ms: a channel last connected two hours ago is registered anew,
		// one connected ten minutes ago just reconnects.
		if(channel == null){
			//no connection, register again.
			registerChannel();
		}else if(System.currentTimeMillis() - channel.getLastConnect() > 1000 * 3600){
			//last connected longer than an hour ago, register again.
			registerChannel();
		}else{
			channel.connect();
		}
	}
	
    /**
     * Google push notification registration callback
     * @param url
     * @param regId
     * @param status
     */
	public void regGcmCb(String url, String regId, AjaxStatus status){
		AQUtility.debug("regCb", regId);
		
		// The empty user string is not read by ajaxDeviceRegister, which sends the device id as
		// user.
		ajaxDeviceRegister("", regId);
	}
	
	protected AccountHandle getPushRegisterAuth(){
		return null;
	}
	
	public static String getAppId(){
		return getContext().getApplicationInfo().packageName;
	}
	
	protected String getPushRegisterUrl(){
		return "https://backend.example";
	}
	
	protected String getChannelUrl(){
		return null;
	}
	
	protected String getChannelGroupId(){
		return null;
	}
	
	public static MainApplication getApp(){
		return (MainApplication) getContext().getApplicationContext();
	}
	
	protected Map<String, Object> getDeviceRegisterParams(){
		return new HashMap<String, Object>();
	}
    private void ajaxDeviceRegister(String user, String regId){
    	// Skips the request when the token equals the one stored after the last successful
    	// registration, so repeated callbacks with the same token cost no request.
    	if(regId.equals(PrefUtility.get("GCM_TOKEN", null))){
    		//registered already, no need to register again
    		AQUtility.debug("skipping gcm token reg");
    		return;
    	}
    	
    	String url = getPushRegisterUrl() + "/api/push/register";
    	String deviceId = PrefUtility.getDeviceId();
    	
    	Map<String, Object> params = new HashMap<String, Object>();
    	params.put("deviceId", deviceId);
    	params.put("app", getAppId());
    	params.put("method", "gcm");
    	params.put("token", regId);
    	params.put("user", deviceId);
    	params.put("group", deviceId);
    	// Subclass params are added last, so they overwrite defaults with the same key.
    	params.putAll(getDeviceRegisterParams());
    	
    	AQuery aq = new AQuery(getApplicationContext());
    	// Subclasses may supply an account handle here to authenticate the register request.
    	aq.auth(getPushRegisterAuth());
    	
    	aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>(){

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				AQUtility.debug("gcmRegisterCb", json);
				
				// The token is stored only on a non-null response, so after a failed request the
				// next callback tries again.
				if(json != null){
					//update token so it doesn't need to reregister again
					PrefUtility.put("GCM_TOKEN", regId);
				}
			}
    		
    	});

    }
    
    private void ajaxDeviceChannelRegister(final String group){
    	
    	String url = getPushRegisterUrl() + "/api/push/register";
    	String deviceId = PrefUtility.getDeviceId();
    	
    	String key = group;
    	if(key == null){
    		key = deviceId;
    	}
    	Map<String, Object> params = new HashMap<String, Object>();
    	params.put("deviceId", deviceId);
    	params.put("app", getAppId());
    	params.put("method", "channel");
    	params.put("user", deviceId);
    	params.put("group", key);
    	
    	AQUtility.debug("channel reg params", params);
    	
    	AQuery aq = new AQuery(getApplicationContext());
    	
    	// channelRegisterCb is called by name on this object with the server's reply.
    	aq.ajax(url, params, JSONObject.class, this, "channelRegisterCb");

    }
    
    public void channelRegisterCb(String url, JSONObject json, AjaxStatus status){

		AQUtility.debug("channelRegisterCb", json);
		
		// Without a token in the reply no channel is created and the field keeps its old value.
		if(json != null && json.has("token")){
			String token = json.optString("token");
			
			String proxy = getProxy();
			int port = getProxyPort();			
			
			String channelUrl = getChannelUrl();
				
			// The channel URL fills both URL arguments, and the port goes as a string, "0" with
			// the default port.
			channel = new ChannelAPI(this, channelUrl, channelUrl, token, this, proxy, "" + port);
			channel.connect();	
		}
    }

	@Override
	public void onChannelAPIOpen() {
		AQUtility.debug("onChannelAPIOpen");
	}

	@Override
	public void onChannelAPIClosed() {
		AQUtility.debug("onChannelAPIClosed");
		// Clearing channel makes the next checkChannelConnection register anew.
		channel = null;		
	}

	@Override
	public void onChannelAPIUpdateEvent(String message) {
		AQUtility.debug("onChannelAPIUpdateEvent", message);
		
		// Wrapping the message under "message" sends channel messages down the same path as GCM
		// pushes.
		Bundle extras = new Bundle();
		extras.putString("message", message);
		handlePushMessage(this.getApplicationContext(), extras);
		
	}

	@Override
	public void onChannelAPIError(String type, String desc) {
		AQUtility.debug("onChannelAPIError", type + ":" + desc);
		
		// As on close, the next checkChannelConnection will register again.
		channel = null;		
	}
}
