/*
 * Lets callers publish only until destroy, then runs one cleanup action once on its own thread and
 * returns a shared future.
 */
package top.garlato.suixing;

import java.util.concurrent.CompletableFuture;

final class PluginLifetime {
  private final CompletableFuture<Void> cleanup = new CompletableFuture<>();
  private boolean destroyed;

  synchronized boolean isActive() {
    return !destroyed;
  }

  /**
   * The publisher runs under the lock, so destroy cannot complete between the check and the run.
   */
  synchronized boolean publish(Runnable publisher) {
    if (destroyed) return false;
    publisher.run();
    return true;
  }

  CompletableFuture<Void> destroy(Runnable cleanupAction) {
    synchronized (this) {
      if (destroyed) return cleanup;
      destroyed = true;
    }
    new Thread(() -> {
      try {
        cleanupAction.run();
        cleanup.complete(null);
      } catch (Throwable error) {
        cleanup.completeExceptionally(error);
      }
    }, "Suixing-network-cleanup").start();
    return cleanup;
  }
}
