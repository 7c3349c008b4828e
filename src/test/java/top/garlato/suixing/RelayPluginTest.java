/*
 * Exercises the relay plugin through RunningApp against the local server. It covers HTTP requests
 * whose session cookie is kept sealed in preferences, the path and method allowlist, sockets
 * reported as open, message and close events, diagnostics gated by consent and rate-limited by the
 * clock, and opening links and files through intents. Every test starts with a fresh app and
 * server, so the cookie, events and request count begin empty. Socket events appear in
 * RunningApp.events as type, id and data.
 */
package top.garlato.suixing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class RelayPluginTest {
  private RunningApp app;

  @Before public void start() throws Exception {
    app = new RunningApp();
  }

  @After public void stop() throws Exception {
    app.stop();
  }

  /**
   * The sealed cookie is read straight from preferences; it is null after logout or once the
   * session is dropped.
   */
  private String cookie() {
    return app.activity.getSharedPreferences("relay", Context.MODE_PRIVATE).getString("cookie", null);
  }

  /**
   * A 200 means the server opened a session, which the plugin then stores.
   */
  private void login() throws Exception {
    assertEquals(200, new JSONObject(app.call("Relay", "request", "{path:'/api/login',method:'POST',body:'{\"name\":\"a\"}'}")).getInt("status"));
  }

  private ConnectivityManager connectivity() {
    return (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  @Test public void requestKeepsSessionCookieEncrypted() throws Exception {
    // Before login the server answers 401, and the plugin resolves with that status rather than
    // rejecting.
    assertEquals(401, new JSONObject(app.call("Relay", "request", "{path:'/api/me'}")).getInt("status"));
    login();
    String stored = cookie();
    assertNotNull(stored);
    // Stored as IV and AES/GCM ciphertext under the keystore's key, not as the session itself.
    byte[] sealed = Base64.decode(stored, Base64.NO_WRAP);
    KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
    keys.load(null);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The first 12 bytes are the GCM IV; the rest is ciphertext plus the 128-bit tag, which
    // doFinal checks.
    cipher.init(Cipher.DECRYPT_MODE, keys.getKey("suixing.session", null), new GCMParameterSpec(128, sealed, 0, 12));
    // The opened value is 36 lowercase hex or dash characters, the server's session id.
    assertTrue(new String(cipher.doFinal(sealed, 12, sealed.length - 12)).matches("[0-9a-f-]{36}"));
    JSONObject me = new JSONObject(app.call("Relay", "request", "{path:'/api/me'}"));
    assertEquals(200, me.getInt("status"));
    // Without a method the request goes out as GET, as the server's echo shows.
    assertEquals("GET", new JSONObject(me.getString("body")).getString("method"));
    JSONObject posted = new JSONObject(new JSONObject(app.call("Relay", "request", "{path:'/api/knowledge/save',method:'POST',body:'{\"k\":1}'}")).getString("body"));
    // The POST body reaches the server as JSON and comes back under body in the echo.
    assertEquals(1, posted.getJSONObject("body").getInt("k"));

    assertEquals(200, new JSONObject(app.call("Relay", "request", "{path:'/api/logout',method:'POST'}")).getInt("status"));
    // Logout removes the stored cookie.
    assertNull(cookie());
    login();
    app.server.endSessions();
    // Once the server has dropped every session, the 401 also clears the stored cookie.
    assertEquals(401, new JSONObject(app.call("Relay", "request", "{path:'/api/me'}")).getInt("status"));
    assertNull(cookie());

    // A value the keystore's key no longer opens, as after a restore, gives way to a new login.
    app.activity.getSharedPreferences("relay", Context.MODE_PRIVATE).edit().putString("cookie", Base64.encodeToString(new byte[40], Base64.NO_WRAP)).commit();
    // Login still succeeds and replaces the unreadable value, so the following me call is
    // authorised.
    login();
    assertEquals(200, new JSONObject(app.call("Relay", "request", "{path:'/api/me'}")).getInt("status"));
  }

  @Test public void requestRefusesOtherPathsAndReportsUnreachableServer() throws Exception {
    assertEquals("rejected: 不允许的接口", app.call("Relay", "request", "{path:'/api/admin'}"));
    assertEquals("rejected: 不允许的接口", app.call("Relay", "request", "{path:'/api/me',method:'DELETE'}"));
    // {} carries no path and is refused like a path that is off the list.
    assertEquals("rejected: 不允许的接口", app.call("Relay", "request", "{}"));
    // Refusals happen before any traffic reaches the server.
    assertEquals(0, app.server.requestCount());
    app.server.stop();
    // A connection failure becomes a rejection, unlike HTTP error statuses, which resolve.
    assertEquals("rejected: 无法连接服务器，请检查网络后重试", app.call("Relay", "request", "{path:'/api/me'}"));
  }

  @Test public void socketsOpenRelayAndClose() throws Exception {
    login();
    // connect needs an id.
    assertEquals("rejected: 缺少连接标识", app.call("Relay", "connect", "{}"));
    app.call("Relay", "connect", "{id:'a'}");
    // open arrives asynchronously as an event.
    assertTrue(app.until(() -> app.events.contains("open a")));
    assertEquals("{}", app.call("Relay", "send", "{id:'a',data:'hello'}"));
    // The server echoes sent text back, and it arrives as a message event.
    assertTrue(app.until(() -> app.events.contains("message a hello")));
    app.call("Relay", "close", "{id:'a'}");
    // By the time close answers, its close event is already the latest one.
    assertEquals("close a", app.events.get(app.events.size() - 1));
    // After close the id can no longer send.
    assertEquals("rejected: 发送失败，请核实操作结果", app.call("Relay", "send", "{id:'a',data:'again'}"));
  }

  @Test public void reusedIdResumeAndNetworkChangeCloseSockets() throws Exception {
    login();
    app.call("Relay", "connect", "{id:'b'}");
    // Connecting with b twice still leaves a single b to close on resume.
    app.call("Relay", "connect", "{id:'b'}");
    app.call("Relay", "connect", "{id:'c'}");
    assertTrue(app.until(() -> app.events.contains("open c") && app.events.contains("open b")));
    app.events.clear();
    // Pausing and resuming closes every open socket; sorting hides the order in which they close.
    app.controller.pause().resume();
    assertEquals(List.of("close b", "close c"), app.events.stream().sorted().toList());

    app.call("Relay", "connect", "{id:'d'}");
    assertTrue(app.until(() -> app.events.contains("open d")));
    app.events.clear();
    Network first = ShadowNetwork.newInstance(1), second = ShadowNetwork.newInstance(2);
    // Reporting two different networks in turn through the callback registered in load closes d
    // exactly once.
    for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity()).getNetworkCallbacks()) {
      callback.onAvailable(first);
      callback.onAvailable(second);
    }
    assertEquals(List.of("close d"), app.events);
  }

  @Test public void diagnosticsNeedConsentAndAreLimited() throws Exception {
    // Robolectric's clock starts at boot; a device has been up longer than the 5 s window.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    // With no consent stored, the status is neither confirmed nor enabled.
    assertEquals("{\"confirmed\":false,\"enabled\":false}", app.call("Relay", "diagnosticStatus", "{}"));
    // Without consent the diagnostic resolves quietly and is not sent, since the first report
    // polled later is the E42 one.
    assertEquals("{}", app.call("Relay", "diagnostic", "{operation:'connect',outcome:'failure'}"));
    // Consent needs both the enabled flag and the exact current policy version; a different
    // version or a missing flag is refused.
    assertEquals("rejected: 请明确确认诊断选择", app.call("Relay", "setDiagnosticConsent", "{enabled:true,policyVersion:'2026-10-16.2'}"));
    assertEquals("rejected: 请明确确认诊断选择", app.call("Relay", "setDiagnosticConsent", "{policyVersion:'2026-10-16'}"));
    assertEquals("{}", app.call("Relay", "setDiagnosticConsent", "{enabled:true,policyVersion:'2026-10-16'}"));
    assertEquals("{\"confirmed\":true,\"enabled\":true}", app.call("Relay", "diagnosticStatus", "{}"));

    // Operations outside the plugin's categories are refused.
    assertEquals("rejected: 诊断类别无效", app.call("Relay", "diagnostic", "{operation:'delete',outcome:'failure'}"));
    assertEquals("{}", app.call("Relay", "diagnostic", "{operation:'connect',outcome:'failure',errorCode:'E42',durationMs:900000}"));
    JSONObject report = new JSONObject(app.server.diagnostics.poll(10, TimeUnit.SECONDS));
    assertEquals("UNKNOWN", report.getString("errorCode"));
    // An unknown error code arrives as UNKNOWN, and the duration is capped: 900000 arrives as
    // 600000.
    assertEquals(600000, report.getInt("durationMs"));
    // Each report carries the installed app version.
    assertEquals("3.0.20", report.getString("appVersion"));
    app.call("Relay", "diagnostic", "{operation:'request',outcome:'success'}");
    ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    app.call("Relay", "diagnostic", "{operation:'pin',outcome:'denied'}");
    // The request success is not reported, because the next report polled, after the clock moves 5
    // s, is the pin denial.
    assertEquals("pin", new JSONObject(app.server.diagnostics.poll(10, TimeUnit.SECONDS)).getString("operation"));

    assertEquals("{}", app.call("Relay", "setDiagnosticConsent", "{enabled:false,policyVersion:'2026-10-16'}"));
    ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    app.call("Relay", "diagnostic", "{operation:'upgrade',outcome:'timeout'}");
    // Once consent is withdrawn nothing is sent, even after the window has passed.
    assertNull(app.server.diagnostics.poll(1, TimeUnit.SECONDS));
  }

  @Test public void reporterSendsDistinctEventsWithinTheWindow() throws Exception {
    // Consent is stored directly with the reporter's current policy, bypassing the plugin.
    app.activity.getSharedPreferences("diagnostics", Context.MODE_PRIVATE).edit()
      .putString("policyVersion", DiagnosticReporter.POLICY).putBoolean("enabled", true).commit();
    DiagnosticReporter reporter = new DiagnosticReporter(app.activity);
    reporter.business("SESSION_EXPIRED");
    reporter.business("ACCESS_REVOKED");
    reporter.context("background", "pause");
    reporter.context("foreground", "resume");
    // Four distinct events sent together are all delivered, each polled in call order.
    for (String expected : List.of("SESSION_EXPIRED", "ACCESS_REVOKED", "background", "foreground")) {
      assertTrue(expected, String.valueOf(app.server.diagnostics.poll(10, TimeUnit.SECONDS)).contains(expected));
    }
    reporter.close();
  }

  @Test public void openExternalOpensOnlyWebLinks() throws Exception {
    assertEquals("{}", app.call("Relay", "openExternal", "{url:'https://garlato.top/help'}"));
    Intent view = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://garlato.top/help", view.getDataString());
    // A javascript: link is refused.
    assertEquals("rejected: 链接无效", app.call("Relay", "openExternal", "{url:'javascript:alert(1)'}"));
    // An https link without // is refused too, so the scheme alone is not enough.
    assertEquals("rejected: 链接无效", app.call("Relay", "openExternal", "{url:'https:garlato.top'}"));
    // Neither refused link started an activity.
    assertNull(shadowOf(app.activity).getNextStartedActivity());
  }

  @Test public void openFileSavesAndOpensOrShares() throws Exception {
    String data = Base64.encodeToString("hello".getBytes(), Base64.NO_WRAP);
    // The ../ parts of the name are dropped: the file lands as notes.txt in a new 36-character
    // folder under the cache's chat-files.
    assertEquals("{}", app.call("Relay", "openFile", "{data:'" + data + "',name:'../../notes.txt',mime:'text/plain'}"));
    Intent view = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    String path = view.getData().getPath();
    assertTrue(path, path.matches("/chat-files/[0-9a-f-]{36}/notes.txt"));
    assertEquals("hello", Files.readString(new File(app.activity.getCacheDir(), path).toPath()));

    // Nothing opens the file: the share chooser is offered instead.
    shadowOf(app.activity.getApplication()).checkActivities(true);
    ComponentName chooser = new ComponentName("android", "ChooserActivity");
    shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(chooser);
    IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
    choose.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(chooser, choose);
    assertEquals("{}", app.call("Relay", "openFile", "{data:'" + data + "',name:'notes.txt'}"));
    Intent share = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, share.getAction());
    assertEquals(Intent.ACTION_SEND, share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());

    assertEquals("rejected: 文件无效或无法保存（最大 8 MB）", app.call("Relay", "openFile", "{data:'A',name:'x.txt'}"));
    // Too-short data is refused, and so are 12,582,916 Base64 characters, which decode to
    // 9,437,187 bytes, above 8 MB (8,388,608 bytes).
    assertEquals("rejected: 文件无效或无法保存（最大 8 MB）", app.call("Relay", "openFile", "{data:'" + "A".repeat(12_582_916) + "',name:'x.txt'}"));
  }

  @Test public void destroyClosesSocketsAndStopsWatchingNetwork() throws Exception {
    login();
    app.call("Relay", "connect", "{id:'e'}");
    assertTrue(app.until(() -> app.events.contains("open e")));
    // Destroy closes open sockets, emitting close, and unregisters the network callback.
    app.controller.pause().stop().destroy();
    assertEquals("close e", app.events.get(app.events.size() - 1));
    assertTrue(shadowOf(connectivity()).getNetworkCallbacks().isEmpty());
  }
}
