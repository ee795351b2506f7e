/*
 * Offers the for-each-to-for-of conversion intention as an inspection quick fix, running the same
 * conversion on the problem's element.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.javascript.intentions.ES6CoolRefactoring;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ConvertForEachToForOfFix extends ES6ConvertForEachToForOfIntention implements LocalQuickFix {
  public ES6ConvertForEachToForOfFix() {
    super(true);
  }

  @Nullable
  public PsiElement getElementToMakeWritable(@NotNull final PsiFile currentFile) {
    return currentFile;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    // Runs with a null editor, so the conversion works from the descriptor's element alone.
    invoke(project, null, descriptor.getPsiElement());
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    // Requires an ES6-compatible context in addition to the intention's own element check.
    return ES6CoolRefactoring.isEs6Compatible(element) && isAvailable(element);
  }
}
