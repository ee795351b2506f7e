// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import org.jetbrains.annotations.Nullable;

/**
 * A reference written with an optional qualifier, as in {@code a.b}.
 */
public interface PsiQualifiedReference extends PsiReference {
  @Nullable
  PsiElement getQualifier();

  @Nullable
  String getReferenceName();
}
