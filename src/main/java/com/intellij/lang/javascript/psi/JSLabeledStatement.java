/*
 * A labelled statement: the label as text and as identifier, and the statement it marks.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

public interface JSLabeledStatement extends JSStatement {
  @Nullable
  String getLabel();

  @Nullable
  PsiElement getLabelIdentifier();

  @Nullable
  JSStatement getStatement();
}
