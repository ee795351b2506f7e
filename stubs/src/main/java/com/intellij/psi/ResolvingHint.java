// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

/**
 * Lets a reference say that it can never resolve to elements of some class.
 */
public interface ResolvingHint {
  boolean canResolveTo(@NotNull Class<? extends PsiElement> elementClass);
}
