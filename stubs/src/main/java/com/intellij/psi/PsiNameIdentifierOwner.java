// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import org.jetbrains.annotations.Nullable;

/**
 * A named element whose name is written by one of its children.
 */
public interface PsiNameIdentifierOwner extends PsiNamedElement {
  @Nullable
  PsiElement getNameIdentifier();
}
