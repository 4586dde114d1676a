/*
 * Wraps Android WifiManager and ConnectivityManager calls for checking, toggling and configuring
 * Wi‑Fi, and picks among app-level Wifi records by priority. SSIDs are compared with the
 * surrounding double quotes the platform stores removed, and saved network configurations are
 * found through getConfigBySSID, which the connection checks and config creation reuse. A single
 * shared broadcast receiver, registered on the AQUtility application context, forwards Wi‑Fi and
 * Wi‑Fi Direct broadcasts to receivers added with register and keeps the static p2pEnabled flag
 * current. Frequency band access and pre-API-16 Wi‑Fi Direct toggling go through reflection, with
 * failures reported rather than thrown.
 */
package com.elvovia.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;

import com.elvovia.base.data.Wifi;
import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

public class WifiUtility {

    /**
     * Band codes passed to and returned by the reflective frequency-band methods; getFrequencyBand
     * falls back to BAND_AUTO (0) on any failure.
     */
    public static final int BAND_AUTO = 0, BAND_5G = 1, BAND_24G = 2;

   /**
    * Returns the saved configuration of the network the device is on only when its quote-stripped
    * SSID equals testSsid, so testSsid must be given without quotes; null when Wi‑Fi is off,
    * nothing is connected or the SSIDs differ.
    */
   public static  WifiConfiguration isConnected(Context ctx, String testSsid) {
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration wc = getCurrent(wifiManager);
        if(wc == null){
            return null;
        }
        //look for a wifi config that is active and matches the requested ssid
        String ssid = wc.SSID.replace("\"", "");
        if (testSsid.equals(ssid)) {
            return wc;
        }
        return null;
    }
    /**
     * Compares matchedSsid against the raw string from getConnectionInfo without stripping quotes,
     * so the caller must pass the SSID in the same form WifiInfo reports it; a missing connection
     * info or SSID gives false.
     */
    public static boolean isConnectedMatchSSID( WifiManager wifiManager,String matchedSsid) {
        android.net.wifi.WifiInfo info =  wifiManager.getConnectionInfo();
        if(info==null){
            return false;
        }

        if(PrefUtility.isTestDevice()){
            AQUtility.debug("isConnectedMatchSSID get current wc",info);
        }
        String connectedSsid = info.getSSID();
        if(connectedSsid==null){
            return false;
        }
        if (matchedSsid.equals(connectedSsid)) {
            return true;
        }
        return false;
    }


    /**
     * Unlike isConnected, this relies on the saved configuration's status field rather than the
     * live connection info, returning the config only when its status is CURRENT.
     */
    public static WifiConfiguration isConfirmedConnected(Context ctx, String ssid) {
        Context ctxApp = ctx;
        WifiManager wifiManager = (WifiManager) ctxApp.getSystemService(Context.WIFI_SERVICE);
        if(!wifiManager.isWifiEnabled()){
            return null;
        }
        WifiConfiguration wc = getConfigBySSID(wifiManager, ssid);
        if (wc != null) {
            AQUtility.debug("isConfirmedConnected for " + ssid, wc.status);
        }
        //look for a wifi config that is active and matches the requested ssid
        if (wc != null && wc.status == WifiConfiguration.Status.CURRENT) {
            return wc;
        }
        return null;
    }
    public static boolean disconnect(Context ctx){
        WifiManager manager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        return manager.disconnect();

    }

    public static boolean disable(Context ctx){
        WifiManager manager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        return manager.setWifiEnabled(false);
    }

    public static boolean enable(Context ctx){
        WifiManager manager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        return manager.setWifiEnabled(true);
    }

    public static boolean isEnabled(Context ctx){
        WifiManager manager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        return manager.isWifiEnabled();
    }


    /**
     * Maps the live connection's SSID back to its saved configuration; returns null at the first
     * missing step (Wi‑Fi off, no info, no SSID, no saved config).
     */
    public static WifiConfiguration getCurrent(WifiManager wifiManager) {

        if (!wifiManager.isWifiEnabled()) {
            return null;
        }

        android.net.wifi.WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null) {
            return null;
        }
        String ssid = info.getSSID();
        if (ssid == null) {
            return null;
        }
        WifiConfiguration wc = getConfigBySSID(wifiManager, ssid);
        if (wc == null) {
            return null;
        }

        return wc;
    }

    /**
     * Entries in ssids are compared against quote-stripped config SSIDs, so they must be unquoted;
     * configs with a null SSID are skipped and left untouched.
     */
    public static void disableAllProfilesExcept(WifiManager wifiManager,List<String> ssids) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration cfg : configs) {
                if(cfg.SSID==null){
                    continue;
                }
                if(!ssids.contains(cfg.SSID.replace("\"", ""))){
                    wifiManager.disableNetwork(cfg.networkId);
                }
            }
        }
    }

    public static void disableAllProfiles(WifiManager wifiManager) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration cfg : configs) {
                if(cfg.SSID==null){
                    continue;
                }
                wifiManager.disableNetwork(cfg.networkId);
            }
        }
    }

    /**
     * Both sides are quote-stripped before comparing, so "Home" and "\"Home\"" match the same
     * config; a saved config whose SSID is null never matches, and the first match in list order
     * wins.
     */
    public static WifiConfiguration getConfigBySSID(WifiManager wifiManager, String ssid) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs == null) {
            return null;
        }
        ssid = strip(ssid);
        for (WifiConfiguration wc : configs) {
            if (ssid.equals(strip(wc.SSID))) {
                return wc;
            }
        }
        return null;
    }

    /**
     * Passes null through so callers can compare without a separate null check.
     */
    private static String strip(String str) {
        if (str == null) {
            return null;
        }
        return str.replace("\"", "");
    }

    /**
     * Persists the chosen Wifi through PrefUtility under the same key getLastWifi reads, so the
     * two must stay in step.
     */
    public static void setLastWifi(Wifi wifi) {
        PrefUtility.put("tag.wifi", wifi);
    }

    public static Wifi getLastWifi() {
        return PrefUtility.getObject(Wifi.class, "tag.wifi");
    }


    /**
     * Finds the Wifi record whose SSID equals the configuration's quote-stripped SSID; null for
     * any null input or when no record matches.
     */
    public static Wifi getWifi(WifiConfiguration wifiConfiguration,List<Wifi> wifis){
        if(wifiConfiguration==null||wifis==null||wifiConfiguration.SSID==null){
            return null;
        }
        String ssid= wifiConfiguration.SSID.replace("\"","");
        for(Wifi wifi:wifis){
            if(ssid.equals(wifi.getSsid())){
                return wifi;
            }
        }
        return null;
    }
    /**
     * Maps each registered receiver to its action filter list, or null meaning every action; keys
     * are held weakly, so a caller that drops its receiver stops getting broadcasts without
     * calling unregister.
     */
    private static WeakHashMap<BroadcastReceiver,Object> receivers = new WeakHashMap<BroadcastReceiver,Object>();
    /**
     * The one platform-registered receiver that dispatches to everything in receivers; null
     * whenever it is not registered.
     */
    private static BroadcastReceiver commonBR;
    public static void register(BroadcastReceiver br) {
        register(br,null);
    }
    /**
     * Registering the same receiver again replaces its action list, and the shared receiver is
     * created only if it is not already registered.
     */
    public static void register(BroadcastReceiver br,List<String> actions) {

        receivers.put(br, actions);
        checkRegisterReceiver();
        AQUtility.debug("register & total receivers", receivers.size());

    }


    /**
     * Once the last receiver is removed the shared receiver is unregistered and cleared, so a
     * later register call creates a fresh one.
     */
    public static void unregister(BroadcastReceiver br) {

        receivers.remove(br);
        if (receivers.size() == 0 && commonBR != null) {
            try {
                AQUtility.getContext().unregisterReceiver(commonBR);
                AQUtility.debug("unregister global br");
            } catch (Exception e) {
                e.printStackTrace();
            }
            commonBR = null;

        }
        AQUtility.debug("unregister & total receivers", receivers.size());

    }

    /**
     * Idempotent while commonBR is non-null; the filter covers the three Wi‑Fi actions and four
     * Wi‑Fi Direct actions that registered receivers may select from.
     */
    public static void checkRegisterReceiver(){
        if (commonBR == null) {
            IntentFilter filter = new IntentFilter();

            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);


            commonBR = new BroadcastReceiver() {

                @Override
                public void onReceive(Context ctx, Intent intent) {
                    String action = intent.getAction();
                    AQUtility.debug("global br dispatcher", action);
                    int total = 0;
                    // Iterating a copy lets a receiver register or unregister during dispatch
                    // without modifying the map being walked.
                    List<BroadcastReceiver> keys = new ArrayList<BroadcastReceiver>(receivers.keySet());
                    for (BroadcastReceiver br : keys) {
                        total++;
                        List<String> actions = (List<String>) receivers.get(br);
                        try {

                            // Each receiver's exception is caught on its own, so one failing
                            // receiver does not stop the rest from getting the intent.
                            if (actions == null || actions.contains(action)) {
                                br.onReceive(ctx, intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Zero means every weakly held receiver has been collected, so the shared
                    // receiver removes itself.
                    if (total == 0) {
                        try {
                            AQUtility.getContext().unregisterReceiver(commonBR);
                            AQUtility.debug("unregister global br");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        commonBR = null;
                    }
                    // Runs after dispatch for every intent, so the p2p flag is updated even on the
                    // call that unregisters the shared receiver.
                    checkWifiP2p(intent);
                }

            };

            AQUtility.getContext().registerReceiver(commonBR, filter);
            AQUtility.debug("register global br");
        }
    }


    /**
     * Only changes while the shared receiver is registered; before the first register call it
     * stays false.
     */
    private static boolean p2pEnabled = false;

    public static boolean isP2pEnabled(){
        return p2pEnabled;
    }
    private static void checkWifiP2p(Intent intent) {
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(intent
                .getAction())) {
            // A missing extra yields -1, which falls into the not-enabled branch.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);

            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                AQUtility.debug("p2p enabled");
                p2pEnabled = true;

            } else {
                AQUtility.debug("p2p not enabled");
                p2pEnabled = false;

            }
        }
    }

    /**
     * A null result list is logged as empty instead of failing.
     */
    public static void dumpScanResult(String tag,List<ScanResult> results){
        if (results == null) {
            results = new ArrayList<ScanResult>();
        }
        List<String> ssids = new ArrayList<String>();
        for (ScanResult scanResult : results) {
            ssids.add(scanResult.SSID);
        }

        AQUtility.debug("scan "+tag, ssids);

    }
    /**
     * Returns the scanned SSIDs that appear exactly (unquoted, case-sensitive) in targetSsids; an
     * SSID seen from several access points is added once per scan result, so duplicates are
     * possible, and empty or null input returns an empty list without reading scan results.
     */
    public static List<String> wifiScanned(WifiManager wm,List<String> targetSsids){
        List<String> ssids = new ArrayList<String>();
        if(targetSsids==null||targetSsids.size()==0){
            return ssids;
        }
        if(wm==null){
            return ssids;
        }
        List<ScanResult> results = wm.getScanResults();

        dumpScanResult("isWifiScanned?", results);
        if(results!=null){
            for(ScanResult scanResult:results){
                String target = scanResult.SSID;
                if (targetSsids.contains(target)) {
                    ssids.add(target);
                }
            }
        }
        return ssids;

    }

    //--------------- WifiConfiguration related start
    public static WifiConfiguration getAndMakeConfigBySsid(WifiManager wifiManager, String ssid,String password) {
        // An existing saved config is returned as is, so the password is only used when a new
        // config has to be created.
        WifiConfiguration wc = WifiUtility.getConfigBySSID(wifiManager, ssid);
        if (wc != null) {
            return wc;
        }
        AQUtility.debug("need to create config");
        wc = createConfig(ssid, password);

        AQUtility.debug("adding config", wc);

        int networkId = wifiManager.addNetwork(wc);

        boolean save = wifiManager.saveConfiguration();
        AQUtility.debug("save", save);

        if(!save){
            AQUtility.debug("SAVE FAILED!!!!!!");
        }

        AQUtility.debug("new wifi", networkId);
        // Re-reads from the saved list so the caller gets the stored entry rather than the local
        // object; null if no saved config with that SSID is found afterwards.
        wc = WifiUtility.getConfigBySSID(wifiManager, ssid);
        AQUtility.debug("stored config", wc);
        return wc;
    }

    /**
     * SSID and key are wrapped in double quotes, the literal-string form WifiConfiguration uses
     * for plain SSIDs and WPA passphrases.
     */
    private static WifiConfiguration createConfig(String ssid, String password) {

        WifiConfiguration wc = new WifiConfiguration();
        wc.SSID = quote(ssid);
        wc.preSharedKey = quote(password);
        wc.status = WifiConfiguration.Status.ENABLED;

        return wc;
    }

    private static String quote(String str) {
        return "\"" + str + "\"";
    }

    /**
     * Calls methods that are not part of the public WifiManager API by reflection, logging the
     * current band first; any exception is reported, not thrown.
     */
    public static void setFrequencyBand(Context context,int value){
        try{
            // 0=auto, 1=5ghz, 2=2.4ghz
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            // check
            AQUtility.debug(AQUtility.invokeHandler(wm, "getFrequencyBand", false,true, new Class[0]));

            // Passed as the second argument of the reflective setFrequencyBand call after the band
            // value.
            Boolean enable = false;

            AQUtility.invokeHandler(wm, "setFrequencyBand", false,true, new Class[]{int.class, boolean.class}, value,enable);

        }catch(Exception e){
            AQUtility.report(e);
        }
    }

    /**
     * Returns 0 (BAND_AUTO) when reflection fails or the call yields a null that cannot be
     * unboxed.
     */
    public static int getFrequencyBand(Context context){
        try{
            // 0=auto, 1=5ghz, 2=2.4ghz
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // check
            int v = (Integer) AQUtility.invokeHandler(wm, "getFrequencyBand", false,true, new Class[0]);
            return v;

        }catch (Exception e){
            AQUtility.report(e);
        }
        return 0;
    }

    public static List<String> getSsids(List<Wifi> wifis){
        List<String> ssids = new ArrayList<String>();
        if(wifis!=null){
            for(Wifi w:wifis){
                ssids.add(w.getSsid());
            }
        }
        return ssids;
    }
    /**
     * Keeps list order and duplicates; only Wifi records whose SSID is in ssids survive.
     */
    private static List<Wifi> filterWifi(List<Wifi> wifis,List<String> ssids){
        List<Wifi> result = new ArrayList<Wifi>();
        for(Wifi w:wifis){
            if(ssids.contains(w.getSsid())){
                result.add(w);
            }
        }
        return result;

    }

    /**
     *
     * @param wifis [1,2,3]
     * @return [1,2] if 1 and 2 have the same priority, or null if none
     */
    public static  List<Wifi> getBestWifis(List<Wifi> wifis){


        List<Wifi> result = new ArrayList<Wifi>();
        // Starting at -1 means a priority below -1 is never chosen; e.g. priorities [2,5,5,3] go 2
        // → start list, 5 → replace with [5], 5 → append, 3 → ignored, giving the two priority-5
        // entries, and an empty input returns null.
        int lastPriority = -1;
        for(Wifi wifi:wifis){

            if(lastPriority<wifi.getPriority()){
                lastPriority = wifi.getPriority();
                result = new ArrayList<Wifi>();
                result.add(wifi);

            }else if(lastPriority==wifi.getPriority()){
                result.add(wifi);
            }
        }
        return result.size()>0?result:null;

    }

    // get the best 1 wifi within the given ssids
    public static Wifi getBestWifi(List<Wifi> wifis,List<String> ssids){
        // Returns null when no Wifi record has an SSID in ssids.
        wifis = filterWifi(wifis, ssids);
        return getBestWifi(wifis);
    }

    // picks one of the highest-priority wifis at random
    public static  Wifi getBestWifi(List<Wifi> wifis){
        List<Wifi> result = getBestWifis(wifis);
        if(result==null){
            return null;
        }
        // Uniform choice among tied entries, so repeated calls can return different records.
        Random rand = new Random();
        int index = rand.nextInt(result.size());
        return result.get(index);
    }

    /**
     * True as soon as any Wifi record's SSID is in ssids.
     */
    public static boolean wifisContainSsids(List<Wifi> wifis,List<String> ssids){

        for(Wifi wifi:wifis){
            if(ssids.contains(wifi.getSsid())){
                AQUtility.debug("wifisContainSsids: true");
                return true;
            }
        }
        AQUtility.debug("wifisContainSsids: false");
        return false;
    }

    /**
     * Builds a new map of two fixed SSID-to-MAC entries on every call.
     */
    public static Map<String,String> getSsidMacMap(){
        Map<String,String> map = new HashMap<String,String>();
        map.put("ExampleStore", "00:00:5e:00:53:01");
        map.put("ExampleStore_5", "00:00:5e:00:53:02");
        return map;

    }
    //--------------- WifiConfiguration related end




    public static void dumpWifiConnectError(int value) {
        // Translates a WifiP2pManager failure reason code for logging; codes other than BUSY and
        // ERROR are logged as unknown.
        String s = "unknown";
        if(WifiP2pManager.BUSY==value){
            s="busy";

        }else if(WifiP2pManager.ERROR==value){
            s = "real error";
        }
        AQUtility.debug("wifi connect error",s);
    }


    /**
     * On SDK 16 and above only Wi‑Fi itself is switched on; below that the enableP2p method is
     * looked up and invoked by reflection with the channel, and any failure is reported.
     */
    public static void enableWifiDirect(Context ctx,WifiP2pManager wifiP2pManager,WifiP2pManager.Channel channel){
        if(AQuery.SDK_INT>=16){
            enable(ctx);
            return;
        }else{
            try {
                Class p2pClass = Class.forName("android.net.wifi.p2p.WifiP2pManager");
                Method m = p2pClass.getMethod( "enableP2p", WifiP2pManager.Channel.class);
                m.invoke( wifiP2pManager, channel);
            } catch (Exception e) {
                AQUtility.report(e);
            }
        }
    }


    /**
     * Does nothing on SDK 16 and above; below that it invokes disableP2p by reflection the same
     * way enableWifiDirect invokes enableP2p.
     */
    public static void disableWifiDirect(Context ctx,WifiP2pManager wifiP2pManager,WifiP2pManager.Channel channel){
        if(AQuery.SDK_INT>=16){
            return;
        }else{
            try {
                Class p2pClass = Class.forName("android.net.wifi.p2p.WifiP2pManager");
                Method m = p2pClass.getMethod( "disableP2p", WifiP2pManager.Channel.class);
                m.invoke( wifiP2pManager, channel);
            } catch (Exception e) {
                AQUtility.report(e);
            }
        }
    }

    /**
     * Checks that the mobile network is available, which does not require it to be connected.
     */
    public static boolean is3GAvailable(Context context){

        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null && info.isAvailable();
    }
    public static boolean isMobileConnected(Context context){
        ConnectivityManager cm =(ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        return networkinfo != null && networkinfo.isConnected();
    }

    public static boolean isWifiConnected(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkinfo.isConnected();

    }
    public static boolean isInternetConnected(Context context){
        // Mobile is checked first; Wi‑Fi is queried only when mobile is not connected.
        return isMobileConnected(context) || isWifiConnected(context);
    }
}
