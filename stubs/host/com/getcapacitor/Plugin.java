/* Stand-in for the Capacitor host's Plugin base class: the members this app's plugins use. */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {
  protected Bridge bridge;

  public Context getContext() {
    return bridge.getActivity();
  }

  public Activity getActivity() {
    return bridge.getActivity();
  }

  public void load() {
  }

  protected void notifyListeners(String eventName, JSObject data) {
    bridge.emit(this, eventName, data);
  }

  protected void handleOnResume() {
  }

  protected void handleOnPause() {
  }

  protected void handleOnDestroy() {
  }
}
