/*
 * Makes an unawaited promise awaited, in one of two ways chosen by the constructor flag. In loop
 * mode, " await" is typed into the text right after the "for" keyword of the enclosing for-in/of
 * statement. Otherwise, the expression is replaced by a new "await" expression, with parentheses
 * added around the operand and around the whole result where precedence needs them. getText and
 * getFamilyName share the same wording.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.util.JSParenthesesUtils;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Awaits a promise that is used as it is: "await" goes before the expression, or, for an async
 * iterable iterated over, into the loop, which becomes "for await (... of ...)".
 */
public class ES6InsertAwaitFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  /**
   * Chooses between editing the enclosing loop header and wrapping the expression itself.
   */
  private final boolean myForAwaitLoop;

  public ES6InsertAwaitFix(@NotNull JSExpression expression, boolean forAwaitLoop) {
    super(expression);
    myForAwaitLoop = forAwaitLoop;
  }

  @NotNull
  @Override
  public String getText() {
    return myForAwaitLoop ? "Insert 'await' into the loop" : "Insert 'await'";
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return getText();
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    // The fix is built on a JSExpression, so the start element is that expression.
    final JSExpression expression = (JSExpression)startElement;
    if (myForAwaitLoop) {
      final JSForInStatement loop = PsiTreeUtil.getParentOfType(expression, JSForInStatement.class);
      final ASTNode forKeyword = loop != null ? loop.getNode().findChildByType(JSTokenTypes.FOR_KEYWORD) : null;
      // No loop, no "for" token, or an "await" already present means nothing happens, so applying
      // the fix twice cannot produce "for await await".
      if (forKeyword == null || loop.getNode().findChildByType(JSTokenTypes.AWAIT_KEYWORD) != null) return;
      final Document document = PsiDocumentManager.getInstance(project).getDocument(file);
      if (document == null) return;
      // Pending PSI changes are flushed first, because the document is edited as plain text.
      PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(document);
      document.insertString(forKeyword.getTextRange().getEndOffset(), " await");
      // The commit lets the PSI see the new " await" after the raw text edit.
      PsiDocumentManager.getInstance(project).commitDocument(document);
      return;
    }
    // A binary or conditional operand is parenthesised because "await" binds tighter: "a || b"
    // becomes "await (a || b)" rather than awaiting only a.
    final String operand = expression instanceof JSBinaryExpression || expression instanceof JSConditionalExpression
                           ? "(" + expression.getText() + ")" : expression.getText();
    final JSExpression await = JSPsiElementFactory.createJSExpression("await " + operand, expression);
    // The await expression is wrapped again when JSParenthesesUtils says it cannot stand bare
    // where the old expression was.
    final JSExpression replacement = JSParenthesesUtils.needsParenthesis(expression, await)
                                     ? JSPsiElementFactory.createJSExpression("(" + await.getText() + ")", expression) : await;
    expression.replace(replacement);
  }
}
