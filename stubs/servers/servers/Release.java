/*
 * Stand-in for the app's release process, for tries on this machine: builds a small APK of this
 * package with the given version (Debian's aapt), signs it (Debian's apksigner) with a key made
 * once per run, and puts it and android-latest.json where LocalServer serves them. signInstalled
 * gives the host's installed package the same signature, as a device with the signed app has.
 */
package servers;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;

import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;

public final class Release {
  private static final HeldCertificate KEY = new HeldCertificate.Builder().rsa2048().commonName("Suixing release").build();

  private Release() {
  }

  /** Builds, signs and publishes the APK, and returns the manifest it wrote. */
  public static JSONObject publish(File root, int versionCode, String version) throws Exception {
    File work = Files.createTempDirectory("release").toFile();
    File manifest = new File(work, "AndroidManifest.xml");
    Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
      + " package=\"top.garlato.suixing\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + version + "\">"
      + "<uses-sdk android:minSdkVersion=\"23\"/><application/></manifest>");
    File unsigned = new File(work, "unsigned.apk");
    run("aapt", "package", "-f", "-M", manifest.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.getPath());
    KeyStore keys = KeyStore.getInstance("PKCS12");
    keys.load(null, null);
    keys.setKeyEntry("release", KEY.keyPair().getPrivate(), "changeit".toCharArray(), new Certificate[] {KEY.certificate()});
    File keyFile = new File(work, "release.p12");
    try (FileOutputStream output = new FileOutputStream(keyFile)) {
      keys.store(output, "changeit".toCharArray());
    }
    String url = "https://relay.example/updates/suixingai/suixingai-" + version + "-android.apk";
    File apk = new File(root, url.substring("https://".length()));
    apk.getParentFile().mkdirs();
    // JAR (v1) signing only: that is the scheme device.ShadowPackageArchive can verify.
    run("apksigner", "sign", "--v2-signing-enabled", "false", "--v3-signing-enabled", "false", "--v4-signing-enabled", "false", "--ks", keyFile.getPath(), "--ks-pass", "pass:changeit", "--out", apk.getPath(), unsigned.getPath());
    byte[] bytes = Files.readAllBytes(apk.toPath());
    StringBuilder digest = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) digest.append(String.format("%02x", b & 0xff));
    JSONObject latest = new JSONObject()
      .put("versionCode", versionCode)
      .put("version", version)
      .put("url", url)
      .put("sha256", digest.toString())
      .put("size", bytes.length);
    File latestFile = new File(root, "updates.example/updates/suixingai/android-latest.json");
    latestFile.getParentFile().mkdirs();
    Files.writeString(latestFile.toPath(), latest.toString(), StandardCharsets.UTF_8);
    return latest;
  }

  public static void signInstalled(Context context) throws Exception {
    shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
      new Signature[] {new Signature(KEY.certificate().getEncoded())};
  }

  private static void run(String... command) throws Exception {
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (process.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + ": " + output);
  }
}
