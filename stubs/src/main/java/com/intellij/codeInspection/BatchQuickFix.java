// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * A fix that can be applied to many problems at once.
 */
public interface BatchQuickFix<D extends CommonProblemDescriptor> {
  void applyFix(@NotNull Project project,
                D @NotNull [] descriptors,
                @NotNull List<PsiElement> psiElementsToIgnore,
                @Nullable Runnable refreshViews);
}
