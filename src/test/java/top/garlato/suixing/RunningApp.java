package top.garlato.suixing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import servers.LocalServer;
import servers.Release;

/** The app started as a user starts it, with the server stand-ins, and calls made as the web side makes them. */
final class RunningApp {
  final LocalServer server;
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  /** Every event the plugins emit, as "type id data". */
  final List<String> events = new CopyOnWriteArrayList<>();

  RunningApp() throws Exception {
    // FileProvider keeps each authority's folders for the process, but every test has its own.
    Field paths = FileProvider.class.getDeclaredField("sCache");
    paths.setAccessible(true);
    ((Map<?, ?>) paths.get(null)).clear();
    server = LocalServer.start(Files.createTempDirectory("servers").toFile());
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    Release.signInstalled(activity);
    activity.getBridge().addListener((plugin, event, data) ->
      events.add(data.optString("type") + " " + data.optString("id") + (data.has("data") ? " " + data.optString("data") : "")));
  }

  /** Calls plugin.method with the JSON arguments and waits for its answer: the resolved JSON, or "rejected: message". */
  String call(String plugin, String method, String arguments) throws Exception {
    String[] answer = new String[1];
    activity.getBridge().callPluginMethod(plugin, method, new PluginCall(new JSObject(arguments),
      (resolved, rejected) -> answer[0] = rejected == null ? resolved.toString() : "rejected: " + rejected));
    until(() -> answer[0] != null);
    return answer[0];
  }

  /** Runs the main looper while the worker threads go on, until the condition holds or 10 s pass. */
  boolean until(BooleanSupplier condition) throws Exception {
    for (int i = 0; i < 200; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return true;
      Thread.sleep(50);
    }
    return false;
  }

  /** Waits for a dialog with this title and returns it. */
  AlertDialog dialog(String title) throws Exception {
    assertTrue("no dialog " + title, until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
      && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))
      && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
    return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
  }

  void stop() throws Exception {
    server.stop();
  }
}
