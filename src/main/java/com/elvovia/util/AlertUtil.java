/*
 * Builds user-facing dialogs: two one-button alerts that show themselves at once and close on
 * their button, and a check-in points popup. The points popup is returned unshown, but its sound
 * and vibration start as soon as it is built. Error alerts turn an AjaxStatus code into fixed
 * text.
 */
package com.elvovia.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.soda.mobile.android.R;

public class AlertUtil {
	public static int DIALOG_TIMEOUT = 2000;
	
	public static void showAlert(Context context, String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setNeutralButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	/**
	 * Only codes 401, 404 and -101 get their own text; every other code falls through to "Unknown
	 * error".
	 */
	public static void showAlertError(Context context, AjaxStatus status) {
		String msg = "Unknown error";
		int code = status.getCode();
		String error = status.getError();
		
		if(code == 401)
			msg = "No Permission";
		else if(code == 404)
			msg = "Content Not Found";
		else if(code == -101)
			msg = "Network Failure";
			
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.attention));
		builder.setMessage(msg);
		builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	/**
	 * The caller must call show() on the returned dialog. It cannot be cancelled by back or an
	 * outside touch. The sound plays and the device vibrates for 500 ms while the dialog is built,
	 * not when it is shown.
	 */
	public static Dialog showPopupPoint(Context context, long points) {
		Dialog dialog = new Dialog(context, R.style.PopupPoint);
		dialog.setContentView(R.layout.popup_checkin_points);
		dialog.setCancelable(false);
		TextView pointNumTv = (TextView) dialog.findViewById(R.id.tv_popup_checkin_point_num);
		TextView pointTextTv = (TextView) dialog.findViewById(R.id.tv_popup_checkin_point_txt);
		
		// Zero points means a returning visit, so the number view is hidden and a welcome-back
		// line takes its place; otherwise 5 points shows "+5" beside the pluralised unit.
		if(points == 0) {
			pointNumTv.setVisibility(View.GONE);
			pointTextTv.setText(context.getString(R.string.prompt_welcome_back));
		} else {
			pointNumTv.setText("+" + points);
			pointTextTv.setText(StringUtil.changeTextToPlural(points, context.getString(R.string.point_unit)));
		}

		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);  
		MediaPlayer mp = MediaPlayer.create(context, R.raw.win_effect); 
		// Each popup creates its own player, and the listener frees it once playback completes.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		mp.start();
		v.vibrate(500);
		return dialog;
	}
}
