/*
 * Gives the never-null kind of a meta property expression and its possibly null name identifier.
 */
package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * import.meta or new.target.
 */
public interface Es6MetaProperty extends JSExpression {
  @NotNull
  Kind getKind();

  @Nullable
  PsiElement getNameIdentifier();

  enum Kind {
    ImportMeta, NewTarget, Unknown
  }
}
