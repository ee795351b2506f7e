// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A modification tracker whose count goes up by one on each {@link #incModificationCount()}.
 */
public class SimpleModificationTracker implements ModificationTracker {
  private final AtomicLong myCounter = new AtomicLong();

  @Override
  public long getModificationCount() {
    return myCounter.get();
  }

  public void incModificationCount() {
    myCounter.incrementAndGet();
  }
}
