/*
 * Wrappers that build and start Android intents: the app's store page, a browser URL, a map query,
 * a text share chooser, the dialer or a direct call, Wi-Fi settings, a WhatsApp chat found through
 * the contacts provider, and another app or its store page. Methods returning boolean catch a
 * failure to start, report it and return false. Among the void methods only openShare catches
 * exceptions; the others let them reach the caller.
 */
package com.elvovia.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.androidquery.util.AQUtility;

import java.util.Locale;

public class IntentUtility {

  public static boolean openMarket(Activity act){
    String url = getMarketUrl(act);
    return openBrowser(act, url);
  }

  public static String getMarketUrl(Activity act){
    String market = "market://details?id=";
    market += getAppId(act);
    return market;
  }

  /**
   * Get the market url of this app for a web browser, in the default language.
   */
  public static String getWebMarketUrl(Activity act){
    String hl = Locale.getDefault().getLanguage();
    // The zh language code is mapped to the zh_tw parameter; every other code is passed through
    // unchanged.
    if("zh".equals(hl)){
      hl = "zh_tw";
    }
    String url = "https://market.android.com/details?id=";
    url += getAppId(act) + "&hl=" + hl;
    return url;
  }

  private static String getAppId(Activity act){
    return act.getApplicationInfo().packageName;
  }

  /**
   * A null URL gives false without starting anything. Any exception from parsing or starting the
   * activity is reported and also gives false.
   */
  public static boolean openBrowser(Activity act, String url){
    if(url == null){
      return false;
    }

    boolean res = true;
    try {
      Uri u = Uri.parse(url);
      Intent intent = new Intent(Intent.ACTION_VIEW, u);
      act.startActivity(intent);
    } catch (Exception e) {
      AQUtility.report(e);
      res = false;
    }
    return res;
  }

  public static boolean openMap(Activity act, String place, double lat, double lng){

    boolean res = true;
    try {
      // The map is centred on 0,0, and the query carries the coordinates with the place as label.
      // For example, lat 1.5, lng 103.8 and place Depot give geo:0,0?z=1&q=1.5,103.8(Depot).
      String uriStr = "geo:0,0?z=1&q="+lat+","+lng+"("+place+")";
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
      act.startActivity(intent);
    } catch (Exception e) {
      AQUtility.report(e);
      res = false;
    }
    return res;
  }

    public static void openShare(Activity act, String subTitle, String msg){

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // NEW_TASK lets the chooser start as a new task, and the subject also serves as the
        // chooser title.
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subTitle);
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        try {
            AQUtility.debug("share act start");
            act.startActivity(Intent.createChooser(sendIntent, subTitle));
        } catch (Exception e) {
            AQUtility.report(e);
        }
    }

  /**
   * ACTION_CALL places the call directly rather than opening the dialer. Exceptions from
   * startActivity are not caught here, and phoneNum must be non-null.
   */
  public static void call(Activity act, String phoneNum) {
    String uri = "tel:" + phoneNum.trim();

    Intent intent = new Intent(Intent.ACTION_CALL);
    intent.setData(Uri.parse(uri));
    act.startActivity(intent);
  }

    /**
     * ACTION_VIEW on a tel: URI opens the dialer with the number filled in, instead of calling.
     */
    public static void openPhone(Activity act, String phoneNum) {
        String uri = "tel:" + phoneNum.trim();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        act.startActivity(intent);
    }

  public static void openWifiSettings(Activity act) {
    Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
    act.startActivity(intent);
  }

  /**
   * Looks up the contacts data row whose DATA1 equals the number plus the WhatsApp suffix, then
   * opens that row's data URI. Returns true only when a row was found and the activity started.
   * The cursor is closed in finally whether the query or start fails or not.
   */
  public static boolean openWhatsApp(Activity act, String phoneNumber){
    boolean res = false;
    String fullNumber = phoneNumber + "@s.whatsapp.net";
    AQUtility.debug("whatsappId", fullNumber);
    Cursor cur = null;
    Uri uri = null;
    Intent waInt = null;
    try {
      cur = act.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data._ID},
				 ContactsContract.Data.DATA1 + "=?", new String[]{fullNumber}, null);
      if (cur.moveToFirst()) {
        uri = Uri.parse("content://com.android.contacts/data/" + cur.getString(0));
        waInt = new Intent(Intent.ACTION_VIEW, uri);
      }

      if(uri != null) {
        act.startActivity(waInt);
        res = true;
      }

    } catch (Exception e) {
      AQUtility.report(e);
    } finally {
      AQUtility.close(cur);
    }

    return res;
  }

  /**
   * Starts the package's launcher activity when the package manager has a launch intent for it;
   * otherwise opens its market page.
   */
  public static void openApp(Context context, String pkgName) {
    Intent i = context.getPackageManager().getLaunchIntentForPackage(pkgName);
    if (i == null) {
      i = new Intent(Intent.ACTION_VIEW);
      i.setData(Uri.parse("market://details?id=" + pkgName));
    } else {
      i.addCategory(Intent.CATEGORY_LAUNCHER);
    }
    context.startActivity(i);
  }

}
