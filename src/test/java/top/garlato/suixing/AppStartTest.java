/*
 * Starts the real main activity under Robolectric and checks that the bridge holds both plugins
 * under their registered names. It also checks that loading the relay plugin left exactly one
 * network callback registered.
 */
package top.garlato.suixing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test public void startRegistersAndLoadsBothPlugins() {
    // setup() runs create, start and resume, so the bridge and each plugin's load() have already
    // run.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertTrue(activity.getBridge().getPlugin("AppUpdate") instanceof AppUpdatePlugin);
    assertTrue(activity.getBridge().getPlugin("Relay") instanceof RelayPlugin);
    // RelayPlugin.load() watches the default network.
    assertEquals(1, shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks().size());
  }
}
