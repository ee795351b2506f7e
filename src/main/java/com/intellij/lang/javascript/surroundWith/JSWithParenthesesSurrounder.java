/*
 * Wraps a selected expression, or the expression of a selected expression statement, in
 * parentheses and puts the caret after the result. The protected getTemplateText,
 * getSurroundedNode and getMessageKey control the produced text and the description.
 */
package com.intellij.lang.javascript.surroundWith;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.surroundWith.Surrounder;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSWithParenthesesSurrounder implements Surrounder {
  public String getTemplateDescription() {
    return JSBundle.message(getMessageKey());
  }

  protected String getMessageKey() {
    return "javascript.surround.with.parenthesis";
  }

  public boolean isApplicable(@NotNull PsiElement[] elements) {
    // Accepts any selection; surroundElements uses only the first element and casts it to
    // JSExpression.
    return true;
  }

  protected ASTNode getSurroundedNode(@NotNull JSExpression element) {
    // The template text is parsed as an expression, with element as its context.
    return JSChangeUtil.createExpressionWithContext(getTemplateText(element), element);
  }

  @Nullable
  public TextRange surroundElements(@NotNull final Project project,
                                    @NotNull final Editor editor,
                                    @NotNull final PsiElement[] elements) throws IncorrectOperationException {
    PsiElement source = elements[0];
    if (source instanceof JSExpressionStatement) source = ((JSExpressionStatement)source).getExpression();
    JSExpression expr = (JSExpression) source;
    ASTNode parenthExprNode = getSurroundedNode(expr);
    expr.getNode().getTreeParent().replaceChild(expr.getNode(), parenthExprNode);
    // The empty range sits at the new node's end, so `a + b` becomes `(a + b)` with the caret
    // after `)`.
    final int offset = parenthExprNode.getTextRange().getEndOffset();
    return new TextRange(offset, offset);
  }

  protected String getTemplateText(JSExpression element) {
    return "(" + element.getText() + ")";
  }
}
