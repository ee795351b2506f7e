// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.intention;

import org.jetbrains.annotations.NotNull;

/**
 * An action listed before the others.
 */
public interface HighPriorityAction extends PriorityAction {
  @Override
  @NotNull
  default Priority getPriority() {
    return Priority.HIGH;
  }
}
