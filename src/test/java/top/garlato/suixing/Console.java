/*
 * Drives the app interactively: run() reads commands from standard input, dispatches each to the
 * plugins, the lifecycle or the update server, and then pumps the main looper while printing
 * whatever new dialogs and started intents appeared. The seen set links run() and show() so that
 * each dialog prints once. click() acts on the dialogs already showing, so its label must match a
 * button text printed earlier.
 */
package top.garlato.suixing;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import servers.Release;

/**
 * The app under Robolectric with the server stand-ins, driven from standard input, one line each:
 * "Plugin.method {json}" calls a plugin method as the web side does; "publish <versionCode>
 * <version>" releases an APK on the update server; "click <button>" presses a button of the
 * dialog on top; "pause", "resume", "grant" (allow installs, as in the settings screen),
 * "wait <seconds>" and "quit". It prints what calls resolve or reject, the dialogs shown, the
 * activities started and the "socket" events. Not a test: surefire does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Console {
  /**
   * Membership goes by dialog object, so a new dialog with a title already shown still prints.
   */
  private final Set<Dialog> seen = new HashSet<>();

  @Test public void run() throws Exception {
    RunningApp app = new RunningApp();
    // Prints each plugin event as soon as it is emitted, in plugin, event, data order.
    app.activity.getBridge().addListener((plugin, event, data) -> System.out.println(plugin + " " + event + " " + data));
    System.out.println("suixing started; servers root " + app.server.root);
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    // The loop ends at end of input or at a line that is exactly quit after trimming.
    for (String line; (line = input.readLine()) != null && !line.trim().equals("quit");) {
      // The line is split only once so that JSON arguments with spaces stay whole: for example,
      // Relay.send {id:'a', data:'x'} gives Relay.send and the full JSON.
      String[] words = line.trim().split("\\s+", 2);
      String rest = words.length > 1 ? words[1] : "";
      try {
        // A blank line yields one empty word, and continue also skips the pumping rounds below.
        if (words[0].isEmpty()) continue;
        else if (words[0].equals("publish")) System.out.println(Release.publish(app.server.root, Integer.parseInt(rest.split(" ")[0]), rest.split(" ")[1]));
        else if (words[0].equals("click")) click(rest);
        else if (words[0].equals("pause")) app.controller.pause();
        else if (words[0].equals("resume")) app.controller.resume();
        else if (words[0].equals("grant")) shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        else if (words[0].equals("wait")) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(rest)));
        else if (words[0].contains(".")) {
          // A dot marks a plugin call: Relay.request splits into plugin Relay and method request,
          // and missing arguments default to {}.
          String[] name = words[0].split("\\.", 2);
          System.out.println(words[0] + " " + app.call(name[0], name[1], rest.isEmpty() ? "{}" : rest));
        } else System.out.println("unknown command: " + words[0]);
      } catch (Exception error) {
        // Any failure, such as a non-number after wait or publish with only one word, is printed
        // and the loop goes on.
        System.out.println("error: " + error);
      }
      // Thirty rounds of 50 ms, about 1.5 s, let worker threads finish while the looper runs what
      // they post back, printing as it appears.
      for (int i = 0; i < 30; i++) {
        shadowOf(Looper.getMainLooper()).idle();
        show(app);
        Thread.sleep(50);
      }
    }
    // Teardown follows lifecycle order so the plugins get their destroy handling before the server
    // stops.
    app.controller.pause().stop().destroy();
    app.stop();
  }

  private void show(RunningApp app) {
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      // isShowing is tested before add(), so a hidden dialog is not marked as seen and can still
      // print once it shows.
      if (!dialog.isShowing() || !seen.add(dialog) || !(dialog instanceof AlertDialog)) continue;
      ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
      StringBuilder text = new StringBuilder("dialog: " + shown.getTitle());
      if (shown.getMessage().length() > 0) text.append(" | ").append(shown.getMessage());
      // Custom views, such as the update offer with its QR image, add their texts and image
      // descriptions.
      if (shown.getView() != null) texts(shown.getView(), text);
      for (int which : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
        Button button = ((AlertDialog) dialog).getButton(which);
        // Only visible buttons are listed, negative before positive, as the exact labels click()
        // accepts.
        if (button != null && button.getVisibility() == android.view.View.VISIBLE) text.append(" [").append(button.getText()).append("]");
      }
      System.out.println(text);
    }
    // Drains every queued started intent, printing its action, data and MIME type.
    for (Intent started; (started = shadowOf(app.activity).getNextStartedActivity()) != null;) System.out.println("started: " + started.getAction() + " " + started.getDataString() + " " + started.getType());
  }

  /**
   * Walks the view tree depth first, flattening newlines so that a dialog stays on one output
   * line.
   */
  private static void texts(android.view.View view, StringBuilder text) {
    if (view instanceof TextView) text.append(" | ").append(((TextView) view).getText().toString().replace('\n', ' '));
    if (view.getContentDescription() != null) text.append(" | image: ").append(view.getContentDescription());
    if (view instanceof android.view.ViewGroup) {
      for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) texts(((android.view.ViewGroup) view).getChildAt(i), text);
    }
  }

  /**
   * Presses the first showing alert button, negative before positive, whose text equals label
   * exactly, and prints a notice if none matches.
   */
  private static void click(String label) {
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (!dialog.isShowing() || !(dialog instanceof AlertDialog)) continue;
      for (int which : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
        Button button = ((AlertDialog) dialog).getButton(which);
        if (button != null && label.equals(button.getText().toString())) {
          button.performClick();
          return;
        }
      }
    }
    System.out.println("no button " + label);
  }
}
