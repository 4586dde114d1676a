/*
 * Gives a 200 ms vibration, or only a debug log on devices without a vibrator, and can attach this
 * to a view so every touch-down triggers it.
 */
package com.elvovia.util;

import android.content.Context;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import com.androidquery.util.AQUtility;

public class VibrateUtility {
    public static void vibrate(Context context) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if(v.hasVibrator()) {
            v.vibrate(200);
        }else{
            AQUtility.debug("No vibrator");
        }
    }

    public static void setVibrate(final View view){
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    vibrate(v.getContext());
                }
                // Returning false leaves the touch unconsumed, so the view's own press and click
                // handling still runs.
                return false;
            }
        });
    }
}
