/*
 * Drives the update plugin end to end against the local server. Each test publishes a release
 * manifest under the server root, calls AppUpdate.check as the web side does, then reads dialogs,
 * started intents and the cache's updates folder to see what happened. A fresh RunningApp per test
 * gives each case its own activity, preferences and server directory. Publishing 27/3.0.20 yields
 * the up-to-date dialog, while 28/3.0.21 yields an offer.
 */
package top.garlato.suixing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import servers.Release;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatePluginTest {
  private RunningApp app;

  @Before public void start() throws Exception {
    app = new RunningApp();
  }

  @After public void stop() throws Exception {
    app.stop();
  }

  /**
   * This is the manifest file Release.publish writes; tests overwrite it after publishing to hand
   * the plugin a tampered manifest.
   */
  private File latest() {
    return new File(app.server.root, "updates.example/updates/suixingai/android-latest.json");
  }

  /**
   * Dismissing the dialog matters: dialog() matches the latest showing alert by title, so a later
   * wait could otherwise match this one again.
   */
  private void message(String text) throws Exception {
    AlertDialog dialog = app.dialog("随行AI 更新");
    assertEquals(text, shadowOf(dialog).getMessage().toString());
    dialog.dismiss();
  }

  /**
   * check must resolve with an empty object before the offer appears, so callers must have
   * published version code 28 first.
   */
  private void downloadOffer() throws Exception {
    assertEquals("{}", app.call("AppUpdate", "check", "{}"));
    app.dialog("发现新版本 3.0.21").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
  }

  /**
   * listFiles gives null when the folder does not exist yet, as before any download; an empty
   * array keeps the length checks simple.
   */
  private File[] downloads() {
    File[] files = new File(app.activity.getCacheDir(), "updates").listFiles();
    return files == null ? new File[0] : files;
  }

  @Test public void checkOffersNewerVersionWithQrAndRefusesWhileBusy() throws Exception {
    JSONObject manifest = Release.publish(app.server.root, 28, "3.0.21");
    assertEquals("{}", app.call("AppUpdate", "check", "{}"));
    AlertDialog offer = app.dialog("发现新版本 3.0.21");
    ArrayList<View> found = new ArrayList<>();
    // The QR image is found by its content description, not by its position in the layout.
    shadowOf(offer).getView().findViewsWithText(found, "新版安装包下载二维码", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    Bitmap qr = ((BitmapDrawable) ((ImageView) found.get(0)).getDrawable()).getBitmap();
    int[] pixels = new int[qr.getWidth() * qr.getHeight()];
    qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
    // Decoding the bitmap with ZXing proves that the QR encodes exactly the manifest's url.
    BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
    assertEquals(manifest.getString("url"), new QRCodeReader().decode(image).getText());
    // With the offer still showing, a second check is refused as busy rather than queued.
    assertEquals("rejected: 正在检查或下载更新", app.call("AppUpdate", "check", "{}"));
  }

  @Test public void checkSaysLatestOrFailed() throws Exception {
    // With nothing published the manifest fetch fails, yet check still resolves {} and reports the
    // failure in a dialog.
    assertEquals("{}", app.call("AppUpdate", "check", "{}"));
    message("检查更新失败，请检查网络后重试");
    Release.publish(app.server.root, 27, "3.0.20");
    app.call("AppUpdate", "check", "{}");
    app.dialog("当前已是最新版本 3.0.20").dismiss();
    JSONObject manifest = Release.publish(app.server.root, 28, "3.0.21");
    // A manifest whose url points at another host gets the same failure message as a network
    // error.
    Files.writeString(latest().toPath(), manifest.put("url", "https://elsewhere.example/a.apk").toString());
    app.call("AppUpdate", "check", "{}");
    message("检查更新失败，请检查网络后重试");
  }

  @Test public void automaticCheckRunsWhenDueAndShowsOnlyOffers() throws Exception {
    // setup() resumed the activity, which queued an automatic check for 2 s later.
    Release.publish(app.server.root, 27, "3.0.20");
    // idleFor moves the main looper's clock forward 2 s, which runs the delayed automatic check.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    // The check finishes asynchronously, so until() polls for the last-success preference that it
    // records.
    assertTrue(app.until(() -> app.activity.getSharedPreferences("update-check", Context.MODE_PRIVATE).contains("last-success")));
    assertEquals(1, app.server.requestCount());
    // An automatic check that finds nothing newer shows no dialog at all.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    // The next start: not due, since a check succeeded a moment ago.
    Release.publish(app.server.root, 28, "3.0.21");
    // A second activity shares the same preferences, so its automatic check is not yet due and
    // makes no request.
    Robolectric.buildActivity(MainActivity.class).setup();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(1, app.server.requestCount());

    // Due, but paused before the 2 s pass: nothing runs until the next resume.
    app.activity.getSharedPreferences("update-check", Context.MODE_PRIVATE).edit().clear().commit();
    // Clearing the preferences makes a check due again; pausing before the 2 s pass cancels the
    // pending check, and resume queues a new one.
    ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup().pause();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(1, app.server.requestCount());
    next.resume();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    app.dialog("发现新版本 3.0.21");
  }

  @Test public void downloadVerifiesAndOpensInstaller() throws Exception {
    Release.publish(app.server.root, 28, "3.0.21");
    // Granting install permission up front lets the installer open directly instead of going
    // through settings.
    shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);
    downloadOffer();
    // Download and verification run in the background, so wait for the installer intent.
    assertTrue(app.until(() -> shadowOf(app.activity).peekNextStartedActivity() != null));
    Intent install = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    // The APK is handed over through the app's FileProvider from the cache's updates folder, under
    // the file's saved name.
    assertEquals("content://top.garlato.suixing.fileprovider/updates/" + downloads()[0].getName(), install.getData().toString());
  }

  @Test public void downloadRejectsWrongDigestOrSigner() throws Exception {
    JSONObject manifest = Release.publish(app.server.root, 28, "3.0.21");
    // The published digest is replaced, so the downloaded file cannot match it.
    Files.writeString(latest().toPath(), manifest.put("sha256", "0".repeat(64)).toString());
    downloadOffer();
    message("下载或安装包校验失败，请重新检查更新。不会安装未通过校验的文件。");
    // A failed verification leaves no file in the updates folder.
    assertEquals(0, downloads().length);

    // The manifest is republished valid, then the installed app's signature is changed from the
    // one Release.signInstalled set, so the signer check fails.
    Release.publish(app.server.root, 28, "3.0.21");
    shadowOf(app.activity.getPackageManager()).getInternalMutablePackageInfo(app.activity.getPackageName()).signatures =
      new Signature[] {new Signature("0badc0de")};
    downloadOffer();
    message("下载或安装包校验失败，请重新检查更新。不会安装未通过校验的文件。");
    assertEquals(0, downloads().length);
  }

  @Test public void installWaitsForPermissionFromSettings() throws Exception {
    Release.publish(app.server.root, 28, "3.0.21");
    downloadOffer();
    // Without install permission the plugin asks first, and accepting opens the unknown-sources
    // settings for this package.
    app.dialog("允许安装新版").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    app.until(() -> shadowOf(app.activity).peekNextStartedActivity() != null);
    Intent settings = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:top.garlato.suixing", settings.getDataString());
    // Returning with the permission still missing shows the not-allowed message instead of
    // installing.
    app.controller.pause().resume();
    message("尚未允许安装，可再次点击检查更新重试");

    downloadOffer();
    app.dialog("允许安装新版").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // getNextStartedActivity consumes the settings intent, so the next started intent must be the
    // installer.
    app.until(() -> shadowOf(app.activity).getNextStartedActivity() != null);
    shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);
    // Granting before the return makes that same resume open the package installer.
    app.controller.pause().resume();
    assertEquals("application/vnd.android.package-archive", shadowOf(app.activity).getNextStartedActivity().getType());
  }

  @Test public void destroyShowsNothingAfterward() throws Exception {
    Release.publish(app.server.root, 28, "3.0.21");
    assertEquals("{}", app.call("AppUpdate", "check", "{}"));
    // Destroying the activity while the check is in flight must leave no dialog, so until() is
    // expected to give up after its 10 s.
    app.controller.pause().stop().destroy();
    assertFalse(app.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
  }
}
