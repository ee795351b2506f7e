// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.concurrency;

/**
 * A counter that {@link #waitFor} waits to reach zero: {@link #down()} raises it, {@link #up()} lowers it.
 */
public class Semaphore {
  private int myCount;

  public synchronized void down() {
    myCount++;
  }

  public synchronized void up() {
    if (myCount > 0) myCount--;
    if (myCount == 0) notifyAll();
  }

  /**
   * Waits at most the given milliseconds; true when the count reached zero.
   */
  public synchronized boolean waitFor(long timeoutMillis) {
    long deadline = System.currentTimeMillis() + timeoutMillis;
    while (myCount > 0) {
      long left = deadline - System.currentTimeMillis();
      if (left <= 0) return false;
      try {
        wait(left);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return myCount == 0;
      }
    }
    return true;
  }
}
