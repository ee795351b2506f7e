/*
 * Control flow node built through the builder for the given element, which may be null. Flow dumps
 * show it as that element's end.
 */
package com.intellij.lang.javascript.psi.controlflow.instruction;

import com.intellij.codeInsight.controlflow.ControlFlowBuilder;
import com.intellij.codeInsight.controlflow.impl.InstructionImpl;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSCloseInstruction extends InstructionImpl {
  public JSCloseInstruction(@NotNull ControlFlowBuilder builder,
                            @Nullable PsiElement element) {
    super(builder, element);
  }

  @Override
  @NotNull
  public String getElementPresentation() {
    return super.getElementPresentation() + " end";
  }
}
