/*
 * Quick fix that appends a semicolon after the flagged statement when one is needed, doing the
 * edit inside a write command on the containing file.
 */
package com.intellij.psi.css.inspections.fixes;

import com.intellij.codeInspection.LocalQuickFixBase;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.css.CssBundle;
import com.intellij.psi.css.impl.util.CssUtil;

import org.jetbrains.annotations.NotNull;

public class CssInsertMissingSemicolonQuickFix extends LocalQuickFixBase {
  public CssInsertMissingSemicolonQuickFix() {
    super(CssBundle.message("css.inspections.missing.semicolon.fix.message"));
  }

  @Override
  public void applyFix(@NotNull final Project project, @NotNull ProblemDescriptor descriptor) {
    final PsiElement element = descriptor.getPsiElement();
    // There is nothing to fix if the descriptor's element is gone.
    if (element == null) return;
    final PsiFile file = element.getContainingFile();
    // Committing all documents first makes the PSI match the current text before it is edited.
    PsiDocumentManager.getInstance(project).commitAllDocuments();

    WriteCommandAction.writeCommandAction(project, file).run(() -> CssUtil.appendStatementWithSemicolonIfNeeded(project, element));
  }
}
