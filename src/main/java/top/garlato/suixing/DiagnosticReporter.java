/*
 * Builds anonymised diagnostic reports about connections, requests and PIN outcomes, and posts
 * them as JSON one at a time. Callers report through context, opened, business and record. record
 * rate-limits duplicate events, tracks a connection incident from its first failure until
 * recovery, and appends the report to a bounded queue; flush then sends the queue head. Queue,
 * limit and incident state are guarded by the instance lock, and a generation counter lets clear
 * and stop void callbacks from uploads already in flight.
 */
package top.garlato.suixing;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.SystemClock;

import com.getcapacitor.JSObject;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

final class DiagnosticReporter {
  static final String POLICY = "2026-10-16.2";
  /**
   * Identical failures are limited to one per 3 s and identical successes to one per minute.
   */
  private static final long FAILURE_MILLIS = 3_000;
  private static final long SUCCESS_MILLIS = 60_000;
  private static final long MAX_QUEUE_MILLIS = 15 * 60_000;
  private static final int MAX_QUEUE = 32;

  private final Context context;
  private final OkHttpClient transport;
  /**
   * Only the head is ever sent, and it stays queued until the server accepts it.
   */
  private final ArrayDeque<Item> queue = new ArrayDeque<>();
  private final Map<String, Long> successes = new HashMap<>();
  private final Map<String, Long> failures = new HashMap<>();
  /**
   * The single in-flight upload, or null; while it is set, flush sends nothing.
   */
  private Call pending;
  /**
   * Bumped by clear and stop; callbacks compare it with the value captured at send time and do
   * nothing if it has changed.
   */
  private long generation;
  private boolean stopped;
  /**
   * elapsedRealtime of the first connect failure in the current outage, or 0 when no outage is
   * open.
   */
  private long incident;
  private int retries;
  private String state = "unknown";
  private String trigger = "startup";

  DiagnosticReporter(Context value) {
    context = value.getApplicationContext();
    // No cookies, redirects or automatic retries, and each call is cut off after five seconds in
    // total.
    transport = new OkHttpClient.Builder()
      .cookieJar(CookieJar.NO_COOKIES)
      .followRedirects(false)
      .followSslRedirects(false)
      .retryOnConnectionFailure(false)
      .callTimeout(5, TimeUnit.SECONDS)
      .build();
  }

  private SharedPreferences prefs() {
    return context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE);
  }

  boolean enabled() {
    // A missing policy version reads as an empty string and never matches, so consent given under
    // another policy leaves reporting off.
    return POLICY.equals(prefs().getString("policyVersion", ""))
      && prefs().getBoolean("enabled", false);
  }

  synchronized void clear() {
    // The generation bump makes the cancelled call's callback a no-op.
    generation++;
    queue.clear();
    successes.clear();
    failures.clear();
    incident = 0;
    retries = 0;
    if (pending != null) pending.cancel();
    pending = null;
  }

  synchronized void stop() {
    // Unlike clear, this blocks record and flush for the rest of the object's life.
    stopped = true;
    generation++;
    queue.clear();
    successes.clear();
    failures.clear();
  }

  void close() {
    // clear runs first so its generation bump voids the callbacks of the calls cancelled below.
    clear();
    transport.dispatcher().cancelAll();
    transport.connectionPool().evictAll();
    transport.dispatcher().executorService().shutdown();
  }

  /**
   * Clamps to 0..600000 ms before the int cast, so a start 700000 ms ago yields 600000.
   */
  static int ms(long startedAt) {
    long elapsed = SystemClock.elapsedRealtime() - startedAt;
    return (int) Math.max(0, Math.min(600_000, elapsed));
  }

  static String category(Throwable error) {
    if (error instanceof java.net.UnknownHostException) return "DNS";
    if (error instanceof javax.net.ssl.SSLException) return "TLS";
    if (error instanceof java.net.ConnectException) return "CONNECT";
    if (error instanceof java.net.SocketTimeoutException) return "TIMEOUT";
    if (error instanceof IOException) return "NETWORK";
    return "UNKNOWN";
  }

  static String domain(Throwable error) {
    if (error instanceof javax.net.ssl.SSLException) return "tls";
    return "unknown";
  }

  /**
   * /api/login gives login, /api/knowledge/5 gives knowledge, /api/loginx gives other.
   */
  static String endpoint(String path) {
    if (path.equals("/browser")) return "browser";
    if (path.equals("/api/me")) return "session";
    for (String item : Arrays.asList("login", "register", "logout", "security")) {
      if (path.equals("/api/" + item)) return item;
    }
    if (path.startsWith("/api/knowledge")) return "knowledge";
    if (path.startsWith("/api/themes")) return "themes";
    return "other";
  }

  private String network() {
    try {
      ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      Network active = manager.getActiveNetwork();
      NetworkCapabilities capabilities = manager.getNetworkCapabilities(active);
      if (capabilities == null) return "offline";
      if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
      if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
      if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "wired";
      return "other";
    } catch (Exception ignored) {
      return "unknown";
    }
  }

  synchronized void context(String value, String reason) {
    state = value;
    trigger = reason;
    // State changes are recorded as connect successes, with the stage telling network changes
    // apart from other lifecycle reasons.
    record("connect", "success", "NONE", "networkChange".equals(reason) ? "networkChange" : "lifecycle", "browser", null, 0, 0, 0);
  }

  synchronized void attempt() {
    // Counts only while an incident is open, so retries measure the attempts within one outage.
    if (!enabled() || incident == 0) return;
    retries = Math.min(1_000, retries + 1);
  }

  synchronized void opened(long startedAt) {
    // Status 101 marks the socket handshake; the recovered report reads retries before the reset
    // below.
    record("connect", "success", "NONE", "handshake", "browser", null, ms(startedAt), 101, 0);
    if (incident == 0) return;
    record("connect", "success", "NONE", "recovered", "browser", null, ms(incident), 0, 0);
    incident = 0;
    retries = 0;
  }

  static String businessCode(String value) {
    String[] known = {
      "PIN_REQUIRED", "PIN_INVALID", "PIN_SETUP_REQUIRED",
      "SESSION_EXPIRED", "ACCESS_REVOKED", "DEVICE_OFFLINE", "RATE_LIMITED"
    };
    return Arrays.asList(known).contains(value) ? value : "UNKNOWN";
  }

  synchronized void business(String value) {
    String code = businessCode(value);
    // PIN_INVALID becomes a pin failure with that code; SESSION_EXPIRED or an unrecognised value
    // (sent as UNKNOWN) becomes a request failure coded DENIED, with the detail in businessCode.
    String stable = code.startsWith("PIN_") ? code : "DENIED";
    record(code.startsWith("PIN_") ? "pin" : "request", "failure", stable,
      "response", "browser", null, 0, 0, 0, code);
  }

  synchronized void record(String operation, String outcome, String code, String stage,
                           String route, Throwable error, int elapsed, int status, int close) {
    record(operation, outcome, code, stage, route, error, elapsed, status, close, null);
  }

  private synchronized void record(String operation, String outcome, String code, String stage,
                                   String route,
                                   Throwable error, int elapsed, int status, int close,
                                   String businessCode) {
    if (stopped || !enabled()) return;
    long now = SystemClock.elapsedRealtime();
    // Identical events are rate limited per outcome; the business code and, for state changes, the
    // state and trigger tell events apart.
    String key = stage + ":" + code + ":" + status + ":" + businessCode + ":" + (stage.equals("lifecycle") || stage.equals("networkChange") ? state + ":" + trigger : "") + ":" + (error == null ? "none" : error.getClass().getName());
    Map<String, Long> limits = outcome.equals("success") ? successes : failures;
    long window = outcome.equals("success") ? SUCCESS_MILLIS : FAILURE_MILLIS;
    // The -SUCCESS_MILLIS default lets the first event pass, and recovered reports are never
    // limited. For example, identical failures at 10000 and 12000 ms are 2000 ms apart, under
    // 3000, so the second is dropped but still calls flush, which retries a stalled head.
    if (!stage.equals("recovered") && now - limits.getOrDefault(key, -SUCCESS_MILLIS) < window) {
      flush();
      return;
    }
    limits.put(key, now);
    // Only the first connect failure opens an incident; later ones keep its start time.
    if (!outcome.equals("success") && operation.equals("connect") && incident == 0) incident = now;
    try {
      JSObject details = new JSObject();
      details.put("stage", stage);
      details.put("endpoint", route);
      details.put("appState", state);
      details.put("trigger", trigger);
      details.put("network", network());
      details.put("channel", "direct");
      details.put("buildVersion", Integer.toString(BuildConfig.VERSION_CODE));
      if (status >= 100 && status <= 599) details.put("httpStatus", status);
      if (close > 0 && close <= 4999) details.put("closeCode", close);
      // A business code takes precedence, then a close stage, then an HTTP status without an
      // error; otherwise the domain comes from the exception.
      details.put("errorDomain",
        businessCode != null ? "business" : stage.equals("close") ? "websocket" :
          error == null ? status > 0 ? "http" : "none" : domain(error));
      if (businessCode != null) details.put("businessCode", businessCode);
      if (error instanceof java.net.UnknownHostException) details.put("nativeCode", 1);
      else if (error instanceof java.net.SocketTimeoutException) details.put("nativeCode", 2);
      else if (error instanceof javax.net.ssl.SSLException) details.put("nativeCode", 3);
      else if (error instanceof java.net.ConnectException) details.put("nativeCode", 4);
      else if (error != null) details.put("nativeCode", 5);
      if (stage.equals("recovered")) {
        details.put("recoveryMs", elapsed);
        details.put("retryCount", retries);
      }
      JSObject report = new JSObject();
      report.put("schemaVersion", 2);
      report.put("policyVersion", POLICY);
      report.put("client", "android");
      report.put("appVersion", BuildConfig.VERSION_NAME);
      String raw = Build.VERSION.RELEASE;
      // Release strings that are not up to four dot-separated numbers, such as ones containing
      // letters, are sent as 0.
      if (!raw.matches("[0-9]{1,4}(\\.[0-9]{1,4}){0,3}")) raw = "0";
      report.put("osVersion", raw);
      report.put("operation", operation);
      report.put("outcome", outcome);
      report.put("errorCode", code);
      report.put("durationMs", Math.max(0, Math.min(600_000, elapsed)));
      report.put("details", details);
      while (!queue.isEmpty() && now - queue.peek().at > MAX_QUEUE_MILLIS) queue.poll();
      if (queue.size() >= MAX_QUEUE) {
        // Make room by dropping the oldest success report other than the one in flight.
        Item drop = null;
        // The head is skipped because it may be in flight.
        for (Item item : queue) if (!item.failure && item != queue.peek()) { drop = item; break; }
        // When every other item is a failure, the new report is discarded instead, so failures are
        // never evicted.
        if (drop == null) return;
        queue.remove(drop);
      }
      queue.add(new Item(report.toString(), !outcome.equals("success")));
      flush();
    } catch (Exception ignored) {
    }
  }

  private synchronized void flush() {
    // Sends only the head, and only when no upload is pending.
    if (stopped || !enabled() || pending != null || queue.isEmpty()) return;
    Item item = queue.peek();
    long epoch = generation;
    String body = item.body;
    try {
      JSObject report = new JSObject(body);
      JSObject details = report.getJSONObject("details");
      // queuedMs is added to a copy, so each resend measures the age afresh.
      long queued = SystemClock.elapsedRealtime() - item.at;
      details.put("queuedMs", Math.max(0L, Math.min(MAX_QUEUE_MILLIS, queued)));
      body = report.toString();
    } catch (Exception ignored) {
    }
    pending = transport.newCall(new Request.Builder()
      .url("https://reports.example/api/diagnostics")
      .post(RequestBody.create(body, MediaType.get("application/json")))
      .build());
    pending.enqueue(new Callback() {
      // The item stays at the head and is resent on the next flush, which any later record call
      // triggers.
      @Override public void onFailure(Call call, IOException error) {
        synchronized (DiagnosticReporter.this) {
          if (epoch == generation) pending = null;
        }
      }

      @Override public void onResponse(Call call, Response response) {
        try {
          int status = response.code();
          synchronized (DiagnosticReporter.this) {
            if (epoch != generation) return;
            pending = null;
            // 429 and 5xx leave the item queued; any other status, including 4xx, removes it and
            // sends the next item.
            if (status == 429 || status >= 500) return;
            queue.remove(item);
            flush();
          }
        } finally {
          response.close();
        }
      }
    });
  }

  private static final class Item {
    final String body;
    final boolean failure;
    /**
     * Used both for the age limit and for queuedMs.
     */
    final long at = SystemClock.elapsedRealtime();

    Item(String body, boolean failure) {
      this.body = body;
      this.failure = failure;
    }
  }
}
