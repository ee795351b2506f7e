// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.controlflow.impl;

import com.intellij.codeInsight.controlflow.ControlFlowBuilder;
import com.intellij.codeInsight.controlflow.TransparentInstruction;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A marker instruction, named for what it marks (e.g. "for-out").
 */
public class TransparentInstructionImpl extends InstructionImpl implements TransparentInstruction {
  private final String myMarkerName;

  public TransparentInstructionImpl(@NotNull ControlFlowBuilder builder, @Nullable PsiElement element, @NotNull String markerName) {
    super(builder, element);
    myMarkerName = markerName;
  }

  @Override
  @NotNull
  public String getElementPresentation() {
    return super.getElementPresentation() + "(" + myMarkerName + ")";
  }
}
