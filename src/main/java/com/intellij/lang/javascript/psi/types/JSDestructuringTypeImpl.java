/*
 * Gives a variable a PSI-based type-of type, always passing false as the base flag. createInstance
 * rebuilds the object around the same element with a new source, so the flag and element stay the
 * same.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public final class JSDestructuringTypeImpl extends JSPsiBasedTypeOfType {
  public JSDestructuringTypeImpl(@NotNull JSVariable variable) {
    super(variable, false);
  }

  private JSDestructuringTypeImpl(@NotNull JSTypeSource source, @NotNull PsiElement variable) {
    super(source, variable, false);
  }

  @Override
  @NotNull
  protected JSPsiBasedTypeOfType createInstance(@NotNull JSTypeSource source) {
    return new JSDestructuringTypeImpl(source, getElement());
  }
}
