/*
 * Stand-in for the device's reading of an APK's signatures. Android's own verifier needs native
 * code that the JVM under Robolectric lacks, so when GET_SIGNATURES is asked for, the archive is
 * parsed without it and its JAR (v1) signature is verified by the JDK instead: every entry must be
 * signed by the same certificates, which become the PackageInfo's signatures. Registered in
 * robolectric.properties.
 */
package device;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowPackageArchive extends ShadowApplicationPackageManager {
  @Implementation
  @Override
  protected PackageInfo getPackageArchiveInfo(String path, int flags) {
    PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
    if (info == null || (flags & PackageManager.GET_SIGNATURES) == 0) return info;
    Certificate[] signers = null;
    try (JarFile jar = new JarFile(path, true)) {
      for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
        JarEntry entry = entries.nextElement();
        if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
        // Certificates are known only once the entry has been read through.
        try (InputStream input = jar.getInputStream(entry)) {
          input.readAllBytes();
        }
        Certificate[] certificates = entry.getCertificates();
        if (certificates == null || (signers != null && !Arrays.equals(signers, certificates))) return null;
        signers = certificates;
      }
      if (signers == null) return null;
      info.signatures = new Signature[signers.length];
      for (int i = 0; i < signers.length; i++) info.signatures[i] = new Signature(signers[i].getEncoded());
      return info;
    } catch (Exception error) {
      return null;
    }
  }
}
