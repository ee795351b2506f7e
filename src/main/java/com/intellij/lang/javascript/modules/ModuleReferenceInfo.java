/*
 * Describes the reference being fixed. ModuleFixCreator reads getParentName from it to decide
 * whether a short-module fix carries an import name; getParentRef defaults to null for
 * implementations that have none.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.psi.PsiElement;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ModuleReferenceInfo {
  boolean needHint();

  @Nullable
  String getContextName();

  @Nullable
  String getParentName();

  @Nullable
  default PsiElement getParentRef() {
    return null;
  }

  @NotNull
  List<JSReferenceExpression> getTailRefs();

  @NotNull
  Collection<PsiElement> getResolvedParent();

  boolean isAcceptable(@NotNull PsiElement element);
}
