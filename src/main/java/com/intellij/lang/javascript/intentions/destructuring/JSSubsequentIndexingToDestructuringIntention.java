/*
 * Turns indexed accesses into an array destructuring declaration. The indexer around the caret,
 * found with findIndexer, is the starting point for both isAvailable and invoke. isAvailable adds
 * checkAvailable on top of the base checks, and invoke passes the indexer to doInvoke. The
 * overridden hooks build an array pattern and validate values with
 * checkValidIndexerExpressionInValue.
 */
package com.intellij.lang.javascript.intentions.destructuring;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;

import gnu.trove.TDoubleArrayList;

import java.util.List;

import kotlin.Triple;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSSubsequentIndexingToDestructuringIntention extends JSStatementDestructuringIntentionBase {
  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    doInvoke(findExpression(element, e -> findIndexer(e)), project, editor);
  }

  /**
   * Only indices and leftHandSides are used; propertyData is ignored because an array pattern is
   * positional.
   */
  @Override
  protected void appendDestructuringInitializer(TDoubleArrayList indices,
                                                List<String> leftHandSides,
                                                List<Triple<String, String, String>> propertyData,
                                                StringBuilder destructuringString) {
    appendDestructuringArrayInitializer(indices, leftHandSides, destructuringString);
  }

  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  @Override
  public String getFamilyName() {
    return JSBundle.message("refactoring.destructuring.vars.intention.replace.array");
  }

  @Override
  @Nullable
  protected JSExpression checkValidExpressionInValue(@Nullable JSExpression initializer) {
    return checkValidIndexerExpressionInValue(initializer);
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    // The base checks run first, and only if they pass is the indexer at the caret looked up and
    // checked.
    return super.isAvailable(project, editor, element) && checkAvailable(findExpression(element, e -> findIndexer(e)), project);
  }
}
