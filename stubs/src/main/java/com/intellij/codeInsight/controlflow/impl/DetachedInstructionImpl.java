// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.controlflow.impl;

import com.intellij.codeInsight.controlflow.ControlFlowBuilder;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An instruction made before its place in the flow is known; it gets its number when it is added to a builder.
 */
public class DetachedInstructionImpl extends InstructionBaseImpl {
  private int myNumber = -1;

  public DetachedInstructionImpl(@Nullable PsiElement element) {
    super(element);
  }

  @Override
  public final int num() {
    return myNumber;
  }

  /**
   * Adds the instruction to the builder's list only; its edges are made by the caller.
   */
  public final void addToInstructions(@NotNull ControlFlowBuilder builder) {
    myNumber = builder.instructionCount++;
    builder.instructions.add(this);
  }

  /**
   * Adds the instruction as the next node of the flow: linked from the previous one and from the pending edges it ends.
   */
  public final void addNode(@NotNull ControlFlowBuilder builder) {
    myNumber = builder.instructionCount++;
    builder.addNodeAndCheckPending(this);
  }
}
