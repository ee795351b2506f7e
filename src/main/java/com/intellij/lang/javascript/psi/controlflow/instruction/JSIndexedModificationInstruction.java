/*
 * Control flow node for a modification through an indexed expression. It holds that expression
 * apart from the node's possibly null element and returns it through the modification-instruction
 * interface, and dumps label it as an indexed modification.
 */
package com.intellij.lang.javascript.psi.controlflow.instruction;

import com.intellij.codeInsight.controlflow.ControlFlowBuilder;
import com.intellij.codeInsight.controlflow.impl.InstructionImpl;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSIndexedModificationInstruction extends InstructionImpl implements JSModificationInstruction {
  private final JSExpression myExpression;

  public JSIndexedModificationInstruction(@NotNull ControlFlowBuilder builder, @Nullable PsiElement element, @NotNull JSExpression expression) {
    super(builder, element);
    myExpression = expression;
  }

  @Override
  @NotNull
  public JSExpression getExpression() {
    return myExpression;
  }

  @NotNull
  @Override
  public String getElementPresentation() {
    return super.getElementPresentation() + " indexed modification";
  }
}
