/*
 * Builds and posts status-bar notifications, shows a two-button alert dialog, and decides whether
 * bluetooth or location prompts may be shown again. All three displayNotification overloads open
 * NavDrawerActivity when ProfileManager reports a signed-in user and LaunchActivity otherwise.
 * Each attaches its own extras, wraps the intent in a PendingIntent and posts it with sound,
 * vibration, lights and auto-cancel. They differ in where the text comes from and in the
 * notification id: the JSON push overload picks a random id, while the others use the caller's id,
 * so repeating a call updates the same notification. The alert checks compare the current time
 * with timestamps read from PrefUtility.
 */
package com.elvovia.util;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.elvovia.data.Brand;
import com.elvovia.data.PushNotification;
import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.activity.LaunchActivity;
import com.elvovia.sodacard.activity.NavDrawerActivity;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationUtil {

    /**
     * These are preference keys holding the time, in milliseconds, each alert was last shown.
     * canShowBluetoothAlert and canShowLocationAlert only read them.
     */
    public static String SHOW_BLUETOOTH_ALERT = "show.bluetooth.alert";
    public static String SHOW_LOCATION_ALERT = "show.location.alert";

	/**
	 * Parses message as JSON into a PushNotification. On a JSONException the stack trace is
	 * printed and no notification is posted.
	 */
	public static void displayNotification(Context context, Context secondContext, String message) {
        try {

            JSONObject jo = new JSONObject(message);

            PushNotification push = new PushNotification(jo);

            String msg = push.getMsg();

            // Devices that are not in English show the getMsg_zh text instead of getMsg.
            if(!HelperUtil.isEnglish()) {
                msg = push.getMsg_zh();
            }

            AQUtility.debug("push jo", jo);
            AQUtility.debug("push jo", push);

            Intent intent;
            if (ProfileManager.getDefault().isSignedIn()) {
                AQUtility.debug("launch drawer");
                intent = new Intent(context, NavDrawerActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings a running instance forward with the new intent
                // instead of stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            } else {
                AQUtility.debug("launch welcome");
                intent = new Intent(context, LaunchActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            // The activity receives the whole raw JSON string as pushMessage, not just the chosen
            // text.
            intent.putExtra("pushMessage", message);
            Bitmap mIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

            // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent
            // for this activity, so the extras just set are the ones delivered.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(getNotificationIcon()).setLargeIcon(mIcon)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                    .setContentTitle(context.getResources().getString(com.zendesk.sdk.R.string.app_name))
                    .setContentText(msg)
                    .setContentIntent(pIntent);

            // Ids come from nextInt(8999) + 1000, which gives 0 to 8998 plus 1000, so they fall
            // between 1000 and 9998; two pushes that draw the same id replace one another.
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // random id so each push gets its own notification
            mNotificationManager.notify(new Random().nextInt(9000-1) + 1000, builder.build());

        } catch (JSONException e) {
            e.printStackTrace();
        }
	}

	/**
	 * The caller supplies the id, so a later call with the same id updates this notification. The
	 * brand and fromAlert extras are attached only for signed-in users, so a signed-out user lands
	 * on LaunchActivity without them. Any exception is printed and nothing is posted.
	 */
	public static void displayNotification(Context context, String message, int id, Brand brand) {
		try {
			
			Intent intent = null;
			if (ProfileManager.getDefault().isSignedIn()) {
				AQUtility.debug("launch drawer");
				intent = new Intent(context, NavDrawerActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("brand", brand);
				intent.putExtra("fromAlert", true);
			} else {
				AQUtility.debug("launch welcome");
				intent = new Intent(context, LaunchActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			}
			
			Bitmap mIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
			PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
					.setSmallIcon(getNotificationIcon()).setLargeIcon(mIcon)
					.setAutoCancel(true)
					.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
					.setContentTitle(context.getResources().getString(com.zendesk.sdk.R.string.app_name))
					.setContentText(message)
					.setContentIntent(pIntent);

			NotificationManager notifyMgr =	(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// id allows you to update the notification later on.
			notifyMgr.notify(id, builder.build());
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    /**
     * Follows the same flow as the Brand overload, with toNearby as the only extra, and again only
     * for signed-in users.
     */
    public static void displayNotification(Context context, String message, int id, boolean toNearby) {
        try {

            Intent intent = null;
            if (ProfileManager.getDefault().isSignedIn()) {
                AQUtility.debug("launch drawer");
                intent = new Intent(context, NavDrawerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("toNearby", toNearby);
            } else {
                AQUtility.debug("launch welcome");
                intent = new Intent(context, LaunchActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }

            Bitmap mIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(getNotificationIcon()).setLargeIcon(mIcon)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                    .setContentTitle(context.getResources().getString(com.zendesk.sdk.R.string.app_name))
                    .setContentText(message)
                    .setContentIntent(pIntent);

            NotificationManager notifyMgr =	(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // id allows you to update the notification later on.
            notifyMgr.notify(id, builder.build());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	/**
	 * Does nothing when context is null. Cancel only dismisses the dialog, while OK runs the
	 * caller's listener.
	 */
	public static void showAlert(final Context context, String title, String msg, DialogInterface.OnClickListener listener) {
		if (context != null) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        builder.setTitle(title);
	        builder.setMessage(msg);
	        builder.setNegativeButton(context.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
	        });
	        builder.setPositiveButton(context.getString(R.string.ok_button), listener);
	        builder.setIcon(R.mipmap.ic_launcher);
	        builder.show();
		}
	}
	
    /**
     * Returns the gift drawable on Lollipop (API 21) and later, and the launcher mipmap on earlier
     * releases.
     */
    private static int getNotificationIcon() {
        boolean whiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return whiteIcon ? R.drawable.ic_notification_gift : R.mipmap.ic_launcher;
    }

    /**
     * Returns true when more than one hour (3,600,000 ms) has passed since the stored time. With
     * no stored value, the default 0 makes it true.
     */
    public static boolean canShowBluetoothAlert() {

        long last = PrefUtility.getLong(SHOW_BLUETOOTH_ALERT, 0l);

        boolean show = System.currentTimeMillis() - last > 60 * 60 * 1000;

        return  show;
    }

    /**
     * Neither check writes a new time, so the interval restarts only when the stored key is
     * updated.
     */
    public static boolean canShowLocationAlert() {

        long last = PrefUtility.getLong(SHOW_LOCATION_ALERT, 0l);

        // 7 * 24 * 60 * 60 * 1000 is 604,800,000 ms, one week, which still fits in int arithmetic
        // before the long comparison.
        boolean show = System.currentTimeMillis() - last > 7 * 24 * 60 * 60 * 1000;

        return  show;
    }
}
