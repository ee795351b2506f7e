// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.lookup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives a lookup element a weight to order the completion list by (smaller first, or larger first when negated).
 */
public abstract class LookupElementWeigher {
  private final String myId;

  /**
   * negated and dependsOnPrefix are dropped here; IntelliJ keeps both.
   */
  protected LookupElementWeigher(String id, boolean negated, boolean dependsOnPrefix) {
    myId = id;
  }

  @Nullable
  public abstract Comparable weigh(@NotNull LookupElement element);

  @Override
  public String toString() {
    return myId;
  }
}
