/*
 * Shows a modal dialog whose negative button stays disabled while a countdown of defaultTime
 * seconds runs, using the time, message and button text kept in ObjTimerDialog. show inflates the
 * layout and creates the dialog and Handler. It then calls buildUi, which binds the text and
 * listeners and schedules one tick a second later. Each tick lowers the time by one and calls
 * buildUi again, which schedules the next tick. On the last tick the time is reset and the
 * negative button is made clickable. Pressing the positive button cancels the pending tick, resets
 * the time and notifies the listener.
 */
package com.elvovia.sodacard.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvovia.util.ObjTimerDialog;
import com.soda.mobile.android.R;

public class TimerDialog extends ObjTimerDialog {

  private Context context;
  private TextView messageTextView;
  private Button btnPos, btnNeg;
  private Dialog dialog;
  private Handler handler;
  private Runnable runnable;
  private DialogListener dialogListener;
  private int defaultTime;
  private View rootView;

  public TimerDialog(Context context, String title, String message, String positiveBttnText, String negativeBttnText, int time) {
    this.context = context;

    // defaultTime is kept separately because the stored time counts down and must be restored
    // after the countdown ends or the positive button is pressed.
    this.defaultTime = time;

    setTitle(title);
    setMessage(message);
    setPositiveBttnText(positiveBttnText);
    setNegativeBttnText(negativeBttnText);
    setTime(defaultTime);
  }

  //build timer ui
  private void buildUi() {
    if (rootView != null) {
      messageTextView = (TextView) rootView.findViewById(R.id.tv_dialog_layout_message_text_view);
      btnPos = (Button) rootView.findViewById(R.id.b_dialog_layout_positive);
      btnNeg = (Button) rootView.findViewById(R.id.b_dialog_layout_negative);

      messageTextView.setText(getMessage());
      btnPos.setText(getPositiveBttnText());
      btnNeg.setText(getNegativeBttnText());

      // The negative button cannot be used until the countdown has finished.
      btnNeg.setClickable(false);
      btnNeg.setFocusable(false);

      btnPos.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          if (dialogListener != null) {
            if (handler != null) {
              handler.removeCallbacks(runnable);
            }

            // Resetting the time lets a later show start again from the full count.
            setTime(defaultTime);
            dialogListener.onPositiveClick();
          }
        }
      });
      // Because buildUi runs again on every tick, this line is what chains the ticks. Each call
      // sets up one new runnable and replaces the one held in the field.
      startHandler();
    }
  }

  public void setOnDialogListener(DialogListener dialogListener) {
    this.dialogListener = dialogListener;
  }

  public void show() {

    rootView = View.inflate(context, R.layout.dialog_timer_button, null);
    dialog = new Dialog(context);

    handler = new Handler();

    buildUi();
    dialog.setTitle(getTitle());
    dialog.setContentView(rootView);
    dialog.setCancelable(false);
    dialog.show();
  }

  public void dismissDialog() {
    if (dialog != null) {
      dialog.dismiss();
    }
  }

  private void startHandler() {
    runnable = new Runnable() {

      @Override public void run() {
        int time = getTime();
        setTime(time - 1);
        // Example with defaultTime 3: the ticks read 3, 2 and 1. The third tick sets 0, then
        // restores 3 and enables the negative button, about three seconds after show.
        if (time <= 1) {
          handler.removeCallbacks(this);

          setTime(defaultTime);

          // Without a listener the negative button stays disabled even after the countdown ends.
          if (dialogListener != null) {
            setNegativeButtonListener();
            btnNeg.setClickable(true);
            btnNeg.setFocusable(true);
            btnNeg.setText(getNegativeBttnTextNoTime());
            btnNeg.setTextColor(Color.BLACK);
          }
        } else {
          //refresh ui with remaining time and schedule next tick
          buildUi();
        }
      }
    };

    // The handler is created in show, so the countdown starts only after show has been called.
    if (handler != null) { handler.postDelayed(runnable, 1000); }
  }

  /**
   * This listener is attached only once the countdown ends. It cancels any pending tick before
   * calling onNegativeClick, and it leaves the dialog open.
   */
  private void setNegativeButtonListener() {
    btnNeg.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        if (dialogListener != null) {
          if (handler != null) { handler.removeCallbacks(runnable); }

          dialogListener.onNegativeClick();
        }
      }
    });
  }

  public interface DialogListener {
    void onPositiveClick();

    void onNegativeClick();
  }
}
