/*
 * At startup, gives WsConn a probe that reports whether the calling thread runs the main looper; a
 * thread with no looper counts as not the UI thread.
 */
package com.dw.bluetalk;

import android.app.Application;
import android.os.Looper;

/** Installs the UI-thread probe used by WsConn. */
public class App extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
    WsConn.uiProbe = new WsConn.UiThreadProbe() {
      @Override
      public boolean isUiThread() {
        return Looper.myLooper() != null
            && Looper.myLooper() == Looper.getMainLooper();
      }
    };
  }
}
