// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import org.jetbrains.annotations.Nullable;

/**
 * One result of resolving a reference.
 */
public interface ResolveResult {
  ResolveResult[] EMPTY_ARRAY = new ResolveResult[0];

  @Nullable
  PsiElement getElement();

  boolean isValidResult();
}
