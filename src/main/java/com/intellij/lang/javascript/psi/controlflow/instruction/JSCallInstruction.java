package com.intellij.lang.javascript.psi.controlflow.instruction;

import com.intellij.codeInsight.controlflow.ControlFlowBuilder;
import com.intellij.codeInsight.controlflow.impl.InstructionImpl;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A call in the flow. What the called code does is not known, so facts about values that it may
 * change do not hold past it.
 */
public class JSCallInstruction extends InstructionImpl {
  public JSCallInstruction(@NotNull ControlFlowBuilder builder, @Nullable PsiElement element) {
    super(builder, element);
  }

  @Override
  @NotNull
  public String getElementPresentation() {
    // The suffix sets calls apart from other instructions in the printed flow.
    return super.getElementPresentation() + " (call)";
  }
}
