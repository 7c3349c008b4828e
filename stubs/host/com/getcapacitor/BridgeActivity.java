/* Stand-in for the Capacitor host's BridgeActivity: starts the bridge with the registered plugins. */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
  protected Bridge bridge;
  private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

  /** Called before super.onCreate, as with the real host. */
  public void registerPlugin(Class<? extends Plugin> plugin) {
    initialPlugins.add(plugin);
  }

  public Bridge getBridge() {
    return bridge;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bridge = new Bridge(this, initialPlugins);
  }

  @Override protected void onResume() {
    super.onResume();
    bridge.onResume();
  }

  @Override protected void onPause() {
    super.onPause();
    bridge.onPause();
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    bridge.onDestroy();
  }
}
