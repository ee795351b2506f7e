package com.intellij.lang.javascript.psi.controlflow.instruction;

import com.intellij.codeInsight.controlflow.ControlFlowBuilder;
import com.intellij.codeInsight.controlflow.TransparentInstruction;
import com.intellij.codeInsight.controlflow.impl.DetachedInstructionImpl;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Node at the end of a finally block. It is transparent, so analyses that honour
 * TransparentInstruction look through it.
 */
public class JSFinallyEndInstruction extends DetachedInstructionImpl implements TransparentInstruction {
  public JSFinallyEndInstruction(@Nullable PsiElement element) {
    super(element);
  }

  /**
   * Adds the instruction as the next node of the flow; being transparent, analyses look through it
   * to the instructions around it.
   */
  public void addTransparentNode(@NotNull ControlFlowBuilder builder) {
    addNode(builder);
  }

  @Override
  @NotNull
  public String getElementPresentation() {
    return super.getElementPresentation() + " finally(end)";
  }
}
