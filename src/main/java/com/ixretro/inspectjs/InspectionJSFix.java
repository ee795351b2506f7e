package com.ixretro.inspectjs;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;

/**
 * A quick fix of the code inspections: it checks that the reported element is still there and
 * hands it to {@link #doFix}, with helpers that replace code by text.
 */
public abstract class InspectionJSFix implements LocalQuickFix {
  private static final Logger LOG = Logger.getInstance(InspectionJSFix.class);

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final PsiElement problemElement = descriptor.getPsiElement();
    // The problem may be stale: its element was removed or changed since the problem was found.
    if (problemElement == null || !problemElement.isValid()) return;
    try {
      doFix(project, descriptor);
    }
    catch (IncorrectOperationException e) {
      // A change the PSI refuses is logged as an error and not rethrown to the caller.
      LOG.error(e);
    }
  }

  /**
   * Called only while the problem element is still valid; an IncorrectOperationException from it
   * is logged by applyFix.
   */
  protected abstract void doFix(Project project, ProblemDescriptor descriptor) throws IncorrectOperationException;

  /**
   * Replaces the expression by one parsed from the text, in the expression's context.
   */
  protected static void replaceExpression(@NotNull JSExpression expression, @NotNull String newExpression)
    throws IncorrectOperationException {
    // The old expression is the parsing context, so the text is parsed as if written where it will
    // stand.
    final JSExpression replacement = JSPsiElementFactory.createJSExpression(newExpression, expression);
    JSChangeUtil.replaceExpression(expression, replacement);
  }

  /**
   * Replaces the statement by one parsed from the text, in the statement's context.
   */
  protected static void replaceStatement(@NotNull JSStatement statement, @NotNull String newStatement)
    throws IncorrectOperationException {
    // As with expressions, the old statement is the context the new text is parsed in.
    final JSStatement replacement = JSPsiElementFactory.createJSStatement(newStatement, statement);
    JSChangeUtil.replaceStatement(statement, replacement);
  }
}
