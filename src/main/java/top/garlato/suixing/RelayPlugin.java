/*
 * Bridges a Capacitor web layer to native Android networking under the plugin name "Relay". It
 * relays allow-listed HTTP calls to one fixed origin and keeps the session cookie encrypted with
 * an AES-GCM key held in the Android Keystore. It runs WebSockets keyed by caller-chosen ids and
 * forwards their events to "socket" listeners. It also opens links and files and sends opt-in
 * diagnostics. Both `request` and `connect` read the session through `requestFor`, and `request`
 * writes it back through `store`. A change of default network, a resume or a destroy tears down
 * every socket through `disconnect`.
 */
package top.garlato.suixing;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpCookie;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

@CapacitorPlugin(name = "Relay")
public class RelayPlugin extends Plugin {
  private static final String ORIGIN = "https://relay.example";
  private static final String ALIAS = "suixing.session";
  private static final String DIAGNOSTIC_POLICY = "2026-10-16";
  /**
   * Diagnostics with an operation or outcome outside these sets are rejected; an error code
   * outside its set is sent as UNKNOWN instead.
   */
  private static final Set<String> DIAGNOSTIC_OPERATIONS = new HashSet<>(Arrays.asList("connect", "request", "pin", "upgrade"));
  private static final Set<String> DIAGNOSTIC_OUTCOMES = new HashSet<>(Arrays.asList("success", "failure", "timeout", "denied"));
  private static final Set<String> DIAGNOSTIC_ERRORS = new HashSet<>(Arrays.asList("NONE", "NETWORK", "TIMEOUT", "DENIED", "PIN_INVALID", "PIN_REQUIRED", "PIN_SETUP_REQUIRED", "UPDATE_FAILED", "UNKNOWN"));
  /**
   * Redirects and retries are off, so each request reaches the fixed origin once and any 3xx
   * response is handed back to the caller unchanged.
   */
  private final OkHttpClient client = new OkHttpClient.Builder()
    .followRedirects(false)
    .followSslRedirects(false)
    .retryOnConnectionFailure(false)
    .build();
  /**
   * One thread runs every `request` and `openFile` job in order, so a slow request delays the jobs
   * queued after it.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Holds in-flight diagnostic uploads so that a consent change or destroy can cancel them.
   */
  private final Set<Call> diagnosticCalls = ConcurrentHashMap.newKeySet();
  /**
   * Maps each caller id to its current socket; listeners compare against this entry so events from
   * a replaced socket are ignored.
   */
  private final ConcurrentHashMap<String, WebSocket> sockets = new ConcurrentHashMap<>();
  private ConnectivityManager connectivity;
  private Network lastNetwork;
  /**
   * Lets the first `onAvailable` only record the network, while later switches to a different
   * network drop the sockets.
   */
  private boolean observedNetwork;
  /**
   * `elapsedRealtime` of the last diagnostic actually queued, used for the 5-second throttle.
   */
  private long lastDiagnostic;
  private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
    @Override public void onAvailable(Network network) {
      synchronized (RelayPlugin.this) {
        // A move to a different default network cancels all sockets opened over the old one.
        if (observedNetwork && !network.equals(lastNetwork)) disconnect();
        lastNetwork = network; observedNetwork = true;
      }
    }
    @Override public void onLost(Network network) {
      synchronized (RelayPlugin.this) {
        // Only losing the network currently recorded disconnects; a loss reported for an older
        // network is ignored.
        if (network.equals(lastNetwork)) { lastNetwork = null; disconnect(); }
      }
    }
  };

  private SharedPreferences diagnosticPrefs() {
    return getContext().getSharedPreferences("diagnostics", Context.MODE_PRIVATE);
  }

  private boolean diagnosticsEnabled() {
    // Consent counts only when it was saved under the current policy constant; consent saved under
    // any other value reads as disabled and unconfirmed.
    return DIAGNOSTIC_POLICY.equals(diagnosticPrefs().getString("policyVersion", ""))
      && diagnosticPrefs().getBoolean("enabled", false);
  }

  @PluginMethod
  public synchronized void diagnosticStatus(PluginCall call) {
    JSObject result = new JSObject();
    // `confirmed` means the user has answered under the current policy, whether yes or no.
    result.put("confirmed", DIAGNOSTIC_POLICY.equals(diagnosticPrefs().getString("policyVersion", "")));
    result.put("enabled", diagnosticsEnabled());
    call.resolve(result);
  }

  @PluginMethod
  public synchronized void setDiagnosticConsent(PluginCall call) {
    Boolean enabled = call.getBoolean("enabled");
    // Requires an explicit boolean and the caller echoing the current policy version.
    if (enabled == null || !DIAGNOSTIC_POLICY.equals(call.getString("policyVersion"))) { call.reject("请明确确认诊断选择"); return; }
    // `commit` writes synchronously, so a failed save is reported before resolving.
    if (!diagnosticPrefs().edit().putString("policyVersion", DIAGNOSTIC_POLICY).putBoolean("enabled", enabled).commit()) {
      call.reject("无法保存诊断选择");
      return;
    }
    // Any saved choice cancels pending uploads, including re-confirming "enabled".
    for (Call active : diagnosticCalls) active.cancel();
    diagnosticCalls.clear();
    call.resolve();
  }

  @PluginMethod
  public synchronized void diagnostic(PluginCall call) {
    // Disabled diagnostics resolve silently, so callers need not check consent first.
    if (!diagnosticsEnabled()) { call.resolve(); return; }
    long now = SystemClock.elapsedRealtime();
    // Throttled calls also resolve. For example, with the last send at 10000 ms, a call at 13000
    // is dropped (3000 < 5000) and one at 15000 is sent.
    if (now - lastDiagnostic < 5000) { call.resolve(); return; }
    String operation = call.getString("operation", "");
    String outcome = call.getString("outcome", "");
    String code = call.getString("errorCode", "NONE");
    if (!DIAGNOSTIC_OPERATIONS.contains(operation) || !DIAGNOSTIC_OUTCOMES.contains(outcome)) {
      call.reject("诊断类别无效");
      return;
    }
    // An unknown code is downgraded to UNKNOWN rather than failing the call.
    if (!DIAGNOSTIC_ERRORS.contains(code)) code = "UNKNOWN";
    try {
      JSObject payload = new JSObject();
      payload.put("schemaVersion", 1);
      payload.put("policyVersion", DIAGNOSTIC_POLICY);
      payload.put("client", "android");
      String version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
      // Keeps the version only if it has exactly three numeric parts of up to four digits: "1.2.3"
      // passes, "1.2.3-beta" becomes "0.0.0".
      payload.put("appVersion", version == null || !version.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}") ? "0.0.0" : version);
      String osVersion = Build.VERSION.RELEASE;
      // Allows one to four numeric parts, such as "14" or "13.0.1"; anything else is sent as "0".
      payload.put("osVersion", !osVersion.matches("[0-9]{1,4}(\\.[0-9]{1,4}){0,3}") ? "0" : osVersion);
      payload.put("operation", operation);
      payload.put("outcome", outcome);
      payload.put("errorCode", code);
      // Clamps the duration to 0..600000 ms: -5 becomes 0 and 900000 becomes 600000.
      payload.put("durationMs", Math.max(0, Math.min(600_000, call.getInt("durationMs", 0))));
      Request request = new Request.Builder()
        .url(ORIGIN + "/api/diagnostics")
        .post(RequestBody.create(payload.toString(), MediaType.get("application/json")))
        .build();
      Call diagnosticCall = client.newCall(request);
      // The call is registered before `enqueue` so a concurrent cancel can reach it, and the
      // throttle clock advances only once a request is really queued.
      diagnosticCalls.add(diagnosticCall);
      lastDiagnostic = now;
      diagnosticCall.enqueue(new Callback() {
        // The upload result is not reported anywhere; the callbacks only close the response and
        // forget the call.
        @Override public void onFailure(@NonNull Call call, @NonNull IOException error) { diagnosticCalls.remove(call); }
        @Override public void onResponse(@NonNull Call call, @NonNull Response response) { response.close(); diagnosticCalls.remove(call); }
      });
      call.resolve();
    } catch (Exception error) {
      // Any failure, such as the package lookup, is swallowed so diagnostics never fail the
      // caller.
      call.resolve();
    }
  }

  @Override public void load() {
    connectivity = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    // Paired with the unregister call in `handleOnDestroy`.
    connectivity.registerDefaultNetworkCallback(networkCallback);
  }

  /**
   * Returns the AES key under ALIAS, generating a GCM/no-padding key on first use. It is
   * synchronized so two first callers cannot both generate one.
   */
  private synchronized SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    // Reusing the existing key keeps previously stored values decryptable.
    if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
    return generator.generateKey();
  }

  // Stored value is the 12-byte GCM IV followed by the ciphertext and tag.
  private synchronized String credential() throws Exception {
    String stored = getContext().getSharedPreferences("relay", Context.MODE_PRIVATE).getString("cookie", null);
    // No stored session yields null, and the request then goes without a Cookie header.
    if (stored == null) return null;
    byte[] payload = Base64.decode(stored, Base64.NO_WRAP);
    // 28 bytes is the smallest valid value: a 12-byte IV plus a 16-byte tag.
    if (payload.length < 28) throw new Exception("Invalid credential");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The first 12 bytes are the IV, and the tag is 128 bits.
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, payload, 0, 12));
    try {
      return new String(cipher.doFinal(payload, 12, payload.length - 12), StandardCharsets.UTF_8);
    } catch (AEADBadTagException error) {
      // The key no longer opens the value, as after a restore that regenerated it: the value is
      // dropped and the request goes without a session, so a login can store a new one.
      store(null);
      return null;
    }
  }

  /**
   * A null or empty credential removes the entry. Otherwise the value is encrypted and saved as
   * Base64 of IV, ciphertext and tag; a 10-byte credential gives 26 encrypted bytes and a 38-byte
   * payload.
   */
  private synchronized void store(String credential) throws Exception {
    var editor = getContext().getSharedPreferences("relay", Context.MODE_PRIVATE).edit();
    if (credential == null || credential.isEmpty()) {
      if (!editor.remove("cookie").commit()) throw new Exception("Storage failed");
      return;
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is passed, so the cipher generates a fresh one for each value, read back by `getIV`
    // below.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    byte[] encrypted = cipher.doFinal(credential.getBytes(StandardCharsets.UTF_8));
    byte[] payload = new byte[encrypted.length + 12];
    System.arraycopy(cipher.getIV(), 0, payload, 0, 12);
    System.arraycopy(encrypted, 0, payload, 12, encrypted.length);
    if (!editor.putString("cookie", Base64.encodeToString(payload, Base64.NO_WRAP)).commit()) throw new Exception("Storage failed");
  }

  /**
   * Every request carries the fixed Origin header plus the session cookie when one is stored. A
   * keystore or decrypt error propagates, and `request` reports it as a storage failure.
   */
  private Request.Builder requestFor(String url) throws Exception {
    Request.Builder builder = new Request.Builder().url(url).header("Origin", ORIGIN);
    String credential = credential();
    if (credential != null) builder.header("Cookie", "session=" + credential);
    return builder;
  }

  @PluginMethod public void openExternal(PluginCall call) {
    Uri uri = Uri.parse(call.getString("url", ""));
    if (!Arrays.asList("http", "https").contains(uri.getScheme()) || uri.getHost() == null) { call.reject("链接无效"); return; }
    // The activity is started on the UI thread; if no app handles the link, the call is rejected.
    getActivity().runOnUiThread(() -> {
      try {
        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
        call.resolve();
      } catch (Exception error) {
        call.reject("没有可打开链接的应用");
      }
    });
  }

  @PluginMethod public void openFile(PluginCall call) {
    // Decoding and writing happen on the shared background executor.
    executor.execute(() -> {
      try {
        String encoded = call.getString("data", "");
        String name = call.getString("name", "download");
        // A coarse bound checked before decoding so a huge string is never decoded; the
        // decoded-size check below is the exact 8 MiB limit.
        if (encoded.length() > 12_582_912) throw new Exception();
        byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
        if (data.length > 8 * 1024 * 1024) throw new Exception();
        // Keeps only the last path segment, so "../x/a.pdf" becomes "a.pdf".
        name = new File(name).getName();
        if (name.isEmpty() || name.equals(".") || name.equals("..")) throw new Exception();
        // A fresh random directory per file keeps files with the same name from overwriting each
        // other.
        File directory = new File(getContext().getCacheDir(), "chat-files/" + UUID.randomUUID());
        if (!directory.mkdirs()) throw new Exception();
        File target = new File(directory, name);
        try (var output = new FileOutputStream(target)) { output.write(data); }
        // The file is exposed as a content URI under the authority package name + ".fileprovider",
        // and read access is granted through the intent flags.
        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", target);
        String mime = call.getString("mime", "application/octet-stream");
        getActivity().runOnUiThread(() -> {
          try {
            Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try { getActivity().startActivity(open); }
            catch (ActivityNotFoundException openError) {
              Intent share = new Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              getActivity().startActivity(Intent.createChooser(share, "保存或分享文件"));
            }
            call.resolve();
          } catch (Exception error) { call.reject("没有可打开此文件的应用"); }
        });
      } catch (Exception error) {
        // Every failure above, including the bare throws, ends with this single message.
        call.reject("文件无效或无法保存（最大 8 MB）");
      }
    });
  }

  @PluginMethod public void request(PluginCall call) {
    // Paths must match the allow-list exactly, so "/api/me?x=1" is rejected; only GET and POST are
    // allowed.
    String path = call.getString("path"), method = call.getString("method", "GET");
    Set<String> paths = new HashSet<>();
    paths.add("/api/themes/access");
    paths.add("/api/themes/delete");
    paths.add("/api/themes/upload");
    paths.add("/api/me");
    paths.add("/api/login");
    paths.add("/api/register");
    paths.add("/api/logout");
    paths.add("/api/pair");
    paths.add("/api/shares");
    paths.add("/api/revoke");
    paths.add("/api/security");
    paths.add("/api/knowledge");
    paths.add("/api/knowledge/save");
    paths.add("/api/knowledge/device");
    paths.add("/api/knowledge/versions");
    paths.add("/api/create-result");
    if (!paths.contains(path == null ? "" : path) || !new HashSet<>(Arrays.asList("GET", "POST")).contains(method)) {
      call.reject("不允许的接口"); return;
    }
    executor.execute(() -> {
      try {
        // The path is appended to the fixed origin, so requests cannot target another host.
        Request.Builder builder = requestFor(ORIGIN + path);
        // POST sends the caller's body as JSON, and a missing body becomes an empty string.
        if (method.equals("POST")) builder.post(RequestBody.create(call.getString("body", ""), MediaType.get("application/json")));
        try (Response response = client.newCall(builder.build()).execute()) {
          // For each "session" cookie in the response, a max-age of 0 clears the stored value and
          // any other value replaces it.
          for (String cookie : response.headers("Set-Cookie")) for (HttpCookie parsed : HttpCookie.parse(cookie))
            if (parsed.getName().equals("session")) store(parsed.getMaxAge() == 0 ? null : parsed.getValue());
          // A 401 from any path, or a successful logout, clears the session. This runs after the
          // cookie loop, so it overrides a cookie set by the same response.
          if (response.code() == 401 || (path.equals("/api/logout") && response.code() == 200)) store(null);
          JSObject result = new JSObject();
          result.put("status", response.code());
          // A missing body is returned as "{}".
          result.put("body", response.body() == null ? "{}" : response.body().string());
          call.resolve(result);
        }
      } catch (Exception error) {
        // Only the exception class is logged, never its message.
        Log.w("SuixingRelay", "request failed: " + error.getClass().getSimpleName());
        // Order matters: the first three types are all IOExceptions, so they must be tested before
        // the generic IOException. Non-IO errors come from key or storage handling.
        if (error instanceof UnknownHostException) call.reject("无法解析服务器地址，请检查网络后重试");
        else if (error instanceof SocketTimeoutException) call.reject("连接服务器超时，请检查网络后重试");
        else if (error instanceof SSLException) call.reject("服务器安全连接验证失败，请检查系统时间和网络");
        else if (error instanceof IOException) call.reject("无法连接服务器，请检查网络后重试");
        else call.reject("本机安全存储不可用，请重启应用后重试");
      }
    });
  }

  private void event(String id, String type, String data) {
    JSObject value = new JSObject();
    value.put("id", id);
    value.put("type", type);
    if (data != null) value.put("data", data);
    notifyListeners("socket", value);
  }

  private void finish(String id, WebSocket socket) {
    // The conditional remove succeeds only while this socket is still current, so each socket
    // emits "close" at most once and a replaced socket cannot remove its successor.
    if (sockets.remove(id, socket)) event(id, "close", null);
  }

  @PluginMethod public void connect(PluginCall call) {
    String id = call.getString("id");
    if (id == null) { call.reject("缺少连接标识"); return; }
    try {
      // Every callback first checks that this socket is still mapped to the id, so a socket
      // superseded under the same id goes quiet.
      WebSocket socket = client.newWebSocket(requestFor("wss://relay.example/browser").build(), new WebSocketListener() {
        @Override public void onOpen(@NonNull WebSocket webSocket, @NonNull Response response) {
          if (sockets.get(id) == webSocket) event(id, "open", null);
        }
        @Override public void onMessage(@NonNull WebSocket webSocket, @NonNull String text) {
          if (sockets.get(id) != webSocket) return;
          // The size is measured in UTF-8 bytes; over 16 MiB the socket is closed with 1009 and
          // reported closed.
          if (text.getBytes(StandardCharsets.UTF_8).length > 16 * 1024 * 1024) {
            webSocket.close(1009, "Message too large");
            finish(id, webSocket);
            return;
          }
          event(id, "message", text);
        }
        @Override public void onClosed(@NonNull WebSocket webSocket, int code, @NonNull String reason) { finish(id, webSocket); }
        // Echoes the peer's close code and reports the close at once; the later `onClosed` then
        // finds nothing to remove.
        @Override public void onClosing(@NonNull WebSocket webSocket, int code, @NonNull String reason) { webSocket.close(code, reason); finish(id, webSocket); }
        @Override public void onFailure(@NonNull WebSocket webSocket, @NonNull Throwable error, Response response) { finish(id, webSocket); }
      });
      // Reusing an id cancels the earlier socket, and its callbacks are then ignored.
      WebSocket previous = sockets.put(id, socket);
      if (previous != null) previous.cancel();
      call.resolve();
    } catch (Exception error) {
      call.reject("无法建立安全连接");
    }
  }

  @PluginMethod public void send(PluginCall call) {
    String id = call.getString("id");
    WebSocket socket = id == null ? null : sockets.get(id);
    String data = call.getString("data");
    // `send` returns false when the socket is closing or its queue is full. The message asks the
    // user to verify, since earlier sends may have gone through.
    if (socket == null || data == null || !socket.send(data)) { call.reject("发送失败，请核实操作结果"); return; }
    call.resolve();
  }

  @PluginMethod public void close(PluginCall call) {
    String id = call.getString("id");
    WebSocket socket = id == null ? null : sockets.get(id);
    // Closes normally with 1000 and removes the entry at once, emitting "close" without waiting
    // for the peer.
    if (socket != null) { socket.close(1000, "Closed"); finish(id, socket); }
    call.resolve();
  }

  /**
   * Cancels every socket immediately and emits "close" for each.
   */
  private void disconnect() { sockets.forEach((id, socket) -> { socket.cancel(); finish(id, socket); }); }
  /**
   * Every resume drops all sockets, so the web layer must reconnect afterward.
   */
  @Override protected void handleOnResume() { disconnect(); }

  /**
   * Cancels diagnostics and sockets first, then stops network callbacks, background jobs and the
   * HTTP client's threads and pooled connections.
   */
  @Override protected void handleOnDestroy() {
    for (Call active : diagnosticCalls) active.cancel();
    diagnosticCalls.clear();
    disconnect();
    if (connectivity != null) connectivity.unregisterNetworkCallback(networkCallback);
    // Interrupts a running job and discards queued ones.
    executor.shutdownNow();
    client.dispatcher().executorService().shutdown();
    client.connectionPool().evictAll();
  }
}
