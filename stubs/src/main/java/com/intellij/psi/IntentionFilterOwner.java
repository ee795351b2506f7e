// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import com.intellij.codeInsight.intention.IntentionAction;
import org.jetbrains.annotations.NotNull;

/**
 * An element, such as a code fragment, that limits the intentions offered in it.
 */
public interface IntentionFilterOwner {
  void setIntentionActionsFilter(@NotNull IntentionActionsFilter filter);

  /** Tells which intentions are offered. */
  interface IntentionActionsFilter {
    boolean isAvailable(@NotNull IntentionAction action);
  }
}
