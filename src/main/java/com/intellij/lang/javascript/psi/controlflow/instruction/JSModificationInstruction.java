package com.intellij.lang.javascript.psi.controlflow.instruction;

import com.intellij.codeInsight.controlflow.Instruction;
import com.intellij.lang.javascript.psi.JSExpression;

import org.jetbrains.annotations.NotNull;

/**
 * An instruction that may change a value in place (e.g. push into an array) rather than assign it.
 */
public interface JSModificationInstruction extends Instruction {
  /**
   * The expression that does the change (the method of the call, the indexed access...).
   */
  @NotNull
  JSExpression getExpression();
}
