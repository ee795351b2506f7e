// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import com.intellij.openapi.progress.ProgressManager;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public final class Processors {
  private Processors() {
  }

  /**
   * Adds every element to the collection; checks for cancellation on each.
   */
  @NotNull
  public static <T> Processor<T> cancelableCollectProcessor(@NotNull Collection<T> collection) {
    return t -> {
      ProgressManager.checkCanceled();
      collection.add(t);
      return true;
    };
  }
}
