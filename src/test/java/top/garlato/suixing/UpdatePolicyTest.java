/*
 * Checks the pure update rules directly, without Android. validate throws IllegalArgumentException
 * unless the version code, the name, the URL, a lowercase 64-character digest and the size all
 * fit, and the due and newer helpers compare timestamps and version codes.
 */
package top.garlato.suixing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdatePolicyTest {
  private static final String URL = "https://relay.example/updates/suixingai/suixingai-3.0.21-android.apk";
  private static final String DIGEST = "ab".repeat(32);

  @Test public void validateAcceptsOnlyTheExpectedManifest() {
    UpdatePolicy.validate(28, "3.0.21", URL, DIGEST, 1);
    UpdatePolicy.validate(28, "3.0.21", URL, DIGEST, UpdatePolicy.MAX_BYTES);
    assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.validate(0, "3.0.21", URL, DIGEST, 1));
    assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.validate(28, "3.0", URL, DIGEST, 1));
    // 3.0.22 disagrees with the 3.0.21 named in URL and is refused.
    assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.validate(28, "3.0.22", URL, DIGEST, 1));
    assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.validate(28, "3.0.21", URL, DIGEST.toUpperCase(), 1));
    assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.validate(28, "3.0.21", URL, DIGEST, 0));
    // Sizes are accepted from 1 through MAX_BYTES inclusive.
    assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.validate(28, "3.0.21", URL, DIGEST, UpdatePolicy.MAX_BYTES + 1));
  }

  @Test public void autoCheckDueAndNewer() {
    long now = 100_000_000L;
    // Zero, meaning no check has succeeded yet, is always due.
    assertTrue(UpdatePolicy.autoCheckDue(0, now));
    // A last success later than now also counts as due.
    assertTrue(UpdatePolicy.autoCheckDue(now + 1, now));
    assertTrue(UpdatePolicy.autoCheckDue(now - UpdatePolicy.AUTO_CHECK_INTERVAL, now));
    // Exactly one interval since the last success is due; one unit less is not.
    assertFalse(UpdatePolicy.autoCheckDue(now - UpdatePolicy.AUTO_CHECK_INTERVAL + 1, now));
    assertTrue(UpdatePolicy.newer(27, 28));
    assertFalse(UpdatePolicy.newer(27, 27));
  }
}
