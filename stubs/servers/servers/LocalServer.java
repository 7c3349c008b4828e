/*
 * Stand-in for the app's servers, on this machine: updates.example, relay.example and
 * reports.example, which stubs/hosts maps to 127.0.0.1. One HTTPS server on port 443 from okhttp's
 * mockwebserver, with a certificate made at run time and trusted through javax.net.ssl.trustStore.
 * It serves the files a run writes under root/<host>/<path>, and plays the relay: a login gives a
 * session cookie, the other /api paths answer only with it, /api/diagnostics (also on
 * reports.example) keeps the reports, and /browser is a WebSocket that hands each message to every
 * socket of the same session.
 */
package servers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/**
 * Requests are matched in a fixed order. A POST login to relay.example comes first. Next,
 * /api/diagnostics on relay.example or reports.example is stored without any session check, so
 * reports are accepted before login. Then the other relay.example /api paths and /browser require
 * a live session cookie, and logout drops that session but still answers 200. Every other request
 * is a GET of a file under root/<host>/<path>.
 */
public final class LocalServer extends Dispatcher {
  public final File root;
  /** Bodies of the reports posted to /api/diagnostics, in order. */
  public final BlockingQueue<String> diagnostics = new LinkedBlockingQueue<>();
  private final Set<String> sessions = ConcurrentHashMap.newKeySet();
  private final Map<String, List<WebSocket>> sockets = new ConcurrentHashMap<>();
  private final MockWebServer server = new MockWebServer();

  private LocalServer(File root) {
    this.root = root;
  }

  /** Starts serving root on 127.0.0.1:443 and makes this JVM trust the server's certificate. */
  public static LocalServer start(File root) throws Exception {
    HeldCertificate authority = new HeldCertificate.Builder().certificateAuthority(0).build();
    HeldCertificate certificate = new HeldCertificate.Builder()
      .addSubjectAlternativeName("updates.example")
      .addSubjectAlternativeName("relay.example")
      .addSubjectAlternativeName("reports.example")
      .signedBy(authority)
      .build();
    KeyStore trust = KeyStore.getInstance("PKCS12");
    trust.load(null, null);
    trust.setCertificateEntry("local", authority.certificate());
    File trustFile = new File(root, "trust.p12");
    root.mkdirs();
    try (FileOutputStream output = new FileOutputStream(trustFile)) {
      trust.store(output, "changeit".toCharArray());
    }
    System.setProperty("javax.net.ssl.trustStore", trustFile.getAbsolutePath());
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

    LocalServer local = new LocalServer(root);
    local.server.useHttps(new HandshakeCertificates.Builder()
      .heldCertificate(certificate, authority.certificate())
      .build()
      .sslSocketFactory(), false);
    local.server.setProtocols(List.of(Protocol.HTTP_1_1));
    local.server.setDispatcher(local);
    local.server.start(InetAddress.getByName("127.0.0.1"), 443);
    return local;
  }

  /** Ends every login session, as when they expire. */
  public void endSessions() {
    sessions.clear();
  }

  public int requestCount() {
    return server.getRequestCount();
  }

  public void stop() throws Exception {
    server.shutdown();
  }

  @Override public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
    String host = request.getHeader("Host").replaceFirst(":\\d+$", "");
    String path = request.getRequestUrl().encodedPath();
    String body = request.getBody().readUtf8();
    String session = session(request.getHeader("Cookie"));
    if (host.equals("relay.example") && path.equals("/api/login") && request.getMethod().equals("POST")) {
      String token = UUID.randomUUID().toString();
      sessions.add(token);
      return json(200, "{\"ok\":true}").addHeader("Set-Cookie", "session=" + token + "; Path=/; Secure; HttpOnly");
    }
    if ((host.equals("relay.example") || host.equals("reports.example")) && path.equals("/api/diagnostics")) {
      diagnostics.add(body);
      return new MockResponse().setResponseCode(204);
    }
    if (host.equals("relay.example") && (path.startsWith("/api/") || path.equals("/browser"))) {
      if (session == null) return json(401, "{\"error\":\"unauthorized\"}");
      if (path.equals("/browser")) return new MockResponse().withWebSocketUpgrade(relay(session));
      if (path.equals("/api/logout")) sessions.remove(session);
      return json(200, "{\"method\":\"" + request.getMethod() + "\",\"path\":\"" + path + "\",\"body\":" + (body.isEmpty() ? "null" : body) + "}");
    }
    File file = new File(root, host + path);
    if (!request.getMethod().equals("GET") || path.contains("..") || !file.isFile()) return new MockResponse().setResponseCode(404);
    try {
      return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
    } catch (Exception error) {
      return new MockResponse().setResponseCode(500);
    }
  }

  private String session(String cookie) {
    if (cookie == null) return null;
    for (String part : cookie.split(";\\s*")) {
      if (part.startsWith("session=") && sessions.contains(part.substring(8))) return part.substring(8);
    }
    return null;
  }

  private WebSocketListener relay(String session) {
    List<WebSocket> peers = sockets.computeIfAbsent(session, ignored -> new CopyOnWriteArrayList<>());
    return new WebSocketListener() {
      @Override public void onOpen(WebSocket socket, Response response) { peers.add(socket); }
      @Override public void onMessage(WebSocket socket, String text) { for (WebSocket peer : peers) peer.send(text); }
      @Override public void onClosing(WebSocket socket, int code, String reason) { peers.remove(socket); socket.close(code, reason); }
      @Override public void onFailure(WebSocket socket, Throwable error, Response response) { peers.remove(socket); }
    };
  }

  private static MockResponse json(int status, String body) {
    return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body);
  }
}
