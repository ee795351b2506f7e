// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An element that has a name and can be renamed.
 */
public interface PsiNamedElement extends PsiElement {
  PsiNamedElement[] EMPTY_ARRAY = new PsiNamedElement[0];

  @Nullable
  @NonNls
  String getName();

  PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException;
}
