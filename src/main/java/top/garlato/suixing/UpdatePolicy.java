/*
 * Static checks for app update metadata and for the automatic update schedule. `validate` throws
 * on any bad field, while `autoCheckDue` and `newer` are pure comparisons.
 */
package top.garlato.suixing;

final class UpdatePolicy {
  static final long AUTO_CHECK_INTERVAL = 6L * 60L * 60L * 1000L;
  static final long MAX_BYTES = 200L * 1024L * 1024L;

  static void validate(int versionCode, String version, String url, String digest, long size) {
    if (versionCode < 1
      || version == null
      || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
      || !("https://relay.example/updates/suixingai/suixingai-" + version + "-android.apk").equals(url)
      || digest == null
      || !digest.matches("[a-f0-9]{64}")
      || size <= 0
      || size > MAX_BYTES) {
      throw new IllegalArgumentException("更新信息无效");
    }
  }

  static boolean autoCheckDue(long last, long now) {
    // A check is due when none has run (last ≤ 0), when the clock moved backward, or after six
    // hours, for example now = last + 21,600,000.
    return last <= 0 || now < last || now - last >= AUTO_CHECK_INTERVAL;
  }

  static boolean newer(long currentCode, long latestCode) {
    return latestCode > currentCode;
  }
}
