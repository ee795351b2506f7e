/*
 * Marks the end of a switch case block and links back to the block it closes. The start-block
 * search uses this link to step from a case to the case that falls into it.
 */
package com.intellij.lang.javascript.psi.controlflow.instruction;

import com.intellij.codeInsight.controlflow.ControlFlowBuilder;
import com.intellij.codeInsight.controlflow.impl.InstructionImpl;

import org.jetbrains.annotations.NotNull;

public class JSCaseBlockEndInstruction extends InstructionImpl {
  @NotNull
  private final JSCaseBlockInstruction myBlock;

  public JSCaseBlockEndInstruction(@NotNull ControlFlowBuilder builder,
                                   @NotNull JSCaseBlockInstruction caseBlock) {
    // Has no PSI element of its own, which is why the presentation is a fixed text.
    super(builder, null);
    myBlock = caseBlock;
  }

  @NotNull
  public JSCaseBlockInstruction getBlock() {
    return myBlock;
  }

  @Override
  @NotNull
  public String getElementPresentation() {
    return "case block end";
  }
}
