// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.intention;

import org.jetbrains.annotations.NotNull;

/**
 * An action listed after the others.
 */
public interface LowPriorityAction extends PriorityAction {
  @Override
  @NotNull
  default Priority getPriority() {
    return Priority.LOW;
  }
}
