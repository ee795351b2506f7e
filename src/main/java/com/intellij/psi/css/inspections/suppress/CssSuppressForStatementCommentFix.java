/*
 * Suppresses one tool, given by its id, for the enclosing statement. The base class writes the
 * comment, and this class only chooses the container.
 */
package com.intellij.psi.css.inspections.suppress;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Suppress for statement.
 */
public class CssSuppressForStatementCommentFix extends CssSuppressByCommentFixBase {
  public CssSuppressForStatementCommentFix(@NotNull String toolId) {
    super(toolId);
  }

  @Nullable
  @Override
  protected PsiElement getContainer(@Nullable PsiElement context) {
    // A null result, when there is no suppressible statement, hides the fix.
    return CssSuppressionUtil.getSuppressibleStatement(context);
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return "Suppress for statement";
  }
}
