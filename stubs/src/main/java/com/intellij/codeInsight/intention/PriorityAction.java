// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.intention;

import org.jetbrains.annotations.NotNull;

/**
 * An action with a place in the list of actions.
 */
public interface PriorityAction {
  enum Priority {
    TOP, HIGH, NORMAL, LOW, BOTTOM
  }

  @NotNull
  Priority getPriority();
}
