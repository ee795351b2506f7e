/*
 * Detached control flow node marking entry into a catch block. It only adds a catch(entry) marker
 * to the element's presentation.
 */
package com.intellij.lang.javascript.psi.controlflow.instruction;

import com.intellij.codeInsight.controlflow.impl.DetachedInstructionImpl;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSCatchEntryInstruction extends DetachedInstructionImpl {
  public JSCatchEntryInstruction(@Nullable PsiElement element) {
    super(element);
  }

  @Override
  @NotNull
  public String getElementPresentation() {
    return super.getElementPresentation() + " catch(entry)";
  }
}
