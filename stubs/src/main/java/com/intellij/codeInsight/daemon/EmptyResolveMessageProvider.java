// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.daemon;

import org.jetbrains.annotations.NotNull;

/**
 * A reference with its own message for when it cannot be resolved; {0} stands for the referenced text.
 */
public interface EmptyResolveMessageProvider {
  @NotNull
  String getUnresolvedMessagePattern();
}
