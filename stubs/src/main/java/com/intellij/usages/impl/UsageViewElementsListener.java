// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.usages.impl;

import com.intellij.usages.Usage;
import com.intellij.usages.UsageView;
import org.jetbrains.annotations.NotNull;

/**
 * Told about the usages that a usage view gets.
 */
public interface UsageViewElementsListener {
  default void beforeUsageAdded(@NotNull UsageView view, @NotNull Usage usage) {
  }

  default boolean isExcludedByDefault(@NotNull UsageView view, @NotNull Usage usage) {
    return false;
  }
}
