// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.io;

/**
 * Reads data on a pooled thread; the sleeping policy says how it waits for more input.
 */
public abstract class BaseDataReader {
  public static class SleepingPolicy {
    public static final SleepingPolicy SIMPLE = new SleepingPolicy();
    public static final SleepingPolicy BLOCKING = new SleepingPolicy();

    protected SleepingPolicy() {
    }
  }
}
