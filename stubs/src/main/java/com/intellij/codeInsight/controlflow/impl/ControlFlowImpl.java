// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.controlflow.impl;

import com.intellij.codeInsight.controlflow.ControlFlow;
import com.intellij.codeInsight.controlflow.Instruction;
import org.jetbrains.annotations.NotNull;

/**
 * A control flow over a fixed array of instructions.
 */
public class ControlFlowImpl implements ControlFlow {
  private final Instruction[] myInstructions;

  public ControlFlowImpl(@NotNull Instruction[] instructions) {
    myInstructions = instructions;
  }

  @Override
  @NotNull
  public Instruction[] getInstructions() {
    return myInstructions;
  }
}
