/*
 * Control flow node for an expression that may modify an array. The expression is kept apart from
 * the node's element, which may be null, and is returned through the modification-instruction
 * interface.
 */
package com.intellij.lang.javascript.psi.controlflow.instruction;

import com.intellij.codeInsight.controlflow.ControlFlowBuilder;
import com.intellij.codeInsight.controlflow.impl.InstructionImpl;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSArrayModificationInstruction extends InstructionImpl implements JSModificationInstruction {
  @NotNull
  private final JSExpression myExpression;

  public JSArrayModificationInstruction(@NotNull ControlFlowBuilder builder,
                                        @Nullable PsiElement element,
                                        @NotNull JSExpression methodExpression) {
    super(builder, element);
    myExpression = methodExpression;
  }

  @Override
  @NotNull
  public String getElementPresentation() {
    // Adds a marker to the base presentation, so flow dumps tell this node apart from other
    // modification nodes.
    return super.getElementPresentation() + " array modification candidate";
  }

  @NotNull
  @Override
  public JSExpression getExpression() {
    return myExpression;
  }
}
