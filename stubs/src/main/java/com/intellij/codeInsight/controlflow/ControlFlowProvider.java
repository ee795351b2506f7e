// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.controlflow;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the control flow of elements of a language, e.g. for a control flow viewer.
 */
public interface ControlFlowProvider {
  @Nullable
  ControlFlow getControlFlow(@NotNull PsiElement element);

  @Nullable
  String getAdditionalInfo(@NotNull Instruction instruction);
}
