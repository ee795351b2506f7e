/*
 * Detached control flow node marking entry into a finally block. Its presentation adds a
 * finally(entry) marker to the element's text.
 */
package com.intellij.lang.javascript.psi.controlflow.instruction;

import com.intellij.codeInsight.controlflow.impl.DetachedInstructionImpl;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSFinallyEntryInstruction extends DetachedInstructionImpl {
  public JSFinallyEntryInstruction(@Nullable PsiElement element) {
    super(element);
  }

  @Override
  @NotNull
  public String getElementPresentation() {
    return super.getElementPresentation() + " finally(entry)";
  }
}
