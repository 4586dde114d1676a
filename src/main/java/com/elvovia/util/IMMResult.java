/*
 * Captures a result code delivered to a ResultReceiver and lets a caller wait briefly for it.
 * getResult polls every 100 ms for up to 500 ms and returns -1 if no code arrived; result is
 * volatile so the write is seen across threads.
 */
package com.elvovia.util;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.androidquery.util.AQUtility;

public class IMMResult extends ResultReceiver {
  public volatile int result = -1;

  public IMMResult() { super(null); }

  @Override
  protected void onReceiveResult(int r, Bundle data) { result = r; }

  public int getResult() {
    try {
      int sleep = 0;
      while (result == -1 && sleep < 500) {
        Thread.sleep(100);
        sleep += 100;
      }
    } catch (InterruptedException e) {
      AQUtility.debug("IMMResult", e.getMessage());
    }
    AQUtility.debug("IMMResult", result);
    return result;
  }
}
