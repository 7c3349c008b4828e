/*
 * Starts the host activity with the app's update and relay plugins registered.
 */
package top.garlato.suixing;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registration must come before super.onCreate, which builds the bridge that loads these
    // plugins.
    registerPlugin(AppUpdatePlugin.class);
    registerPlugin(RelayPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
