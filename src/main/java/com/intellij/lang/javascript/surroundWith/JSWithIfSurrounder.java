/*
 * Wraps the selection in a JavaScript if statement in one of two modes: by default the selection
 * becomes the body, and when processingCondition is set it becomes the condition. Each mode uses a
 * template with a placeholder `a`. The selection goes in before the then-block's last child, or
 * before the closing parenthesis. The placeholder is then removed, and its offset becomes the
 * empty caret range.
 */
package com.intellij.lang.javascript.surroundWith;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSIfStatement;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.TokenType;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NonNls;

public class JSWithIfSurrounder extends JSStatementSurrounder {
  /**
   * True selects condition mode; willWrapExpression returns its negation, and every mode check
   * below uses that.
   */
  protected final boolean processingCondition;

  public JSWithIfSurrounder() {
    this(false);
  }

  public JSWithIfSurrounder(boolean processingCondition) {
    this.processingCondition = processingCondition;
  }

  public String getTemplateDescription() {
    return JSBundle.message(processingCondition ? "javascript.surround.with.if.cond" : "javascript.surround.with.if");
  }

  @NonNls
  protected String getStatementTemplate(Project project, PsiElement context) {
    return willWrapExpression() ? getStatementTemplateWhenWrappingBody() : getStatementTemplateWhenWrappingCondition();
  }

  protected String getStatementTemplateWhenWrappingBody() {
    return "if(a) { }";
  }

  protected String getStatementTemplateWhenWrappingCondition() {
    return "if() { a }";
  }

  protected ASTNode getInsertBeforeNode(ASTNode statementNode) {
    JSIfStatement stmt = (JSIfStatement)statementNode.getPsi();
    // Body mode inserts before the last child of the `{ }` block, its closing brace. Condition
    // mode inserts before `)`, so `if()` receives the selection as its condition.
    return willWrapExpression() ? stmt.getThen().getNode().getLastChildNode() : stmt.getNode().findChildByType(JSTokenTypes.RPAR);
  }

  protected TextRange getSurroundSelectionRange(ASTNode statementNode) {
    JSIfStatement stmt = (JSIfStatement)statementNode.getPsi();
    final int offset;
    if (willWrapExpression()) {
      ASTNode conditionNode = stmt.getCondition().getNode();
      offset = conditionNode.getStartOffset();
      // The placeholder condition `a` is removed, so the caret lands where it stood, right after
      // `if(`.
      stmt.getNode().removeChild(conditionNode);
    } else {
      final Document document = stmt.getContainingFile().getViewProvider().getDocument();
      final PsiDocumentManager documentManager = PsiDocumentManager.getInstance(stmt.getContainingFile().getProject());

      assert document != null;
      // Postponed document operations are flushed and the document unblocked before offsets are
      // read and the tree is edited.
      documentManager.doPostponedOperationsAndUnblockDocument(document);
      // In `{ a }` the placeholder parses as an expression statement inside the then-block; the
      // assertion depends on that.
      final PsiElement element = PsiTreeUtil.getChildOfType(stmt.getThen(), JSExpressionStatement.class);
      assert element != null;
      offset = element.getTextOffset();
      final ASTNode astNode = element.getNode();
      astNode.getTreeParent().removeChild(astNode);
    }
    return new TextRange(offset, offset);

  }

  protected ASTNode cleanup(ASTNode node) {
    if (!willWrapExpression()) {
      // In condition mode, an error-element child of the if node is removed if one is found.
      ASTNode errorNode = node.findChildByType(TokenType.ERROR_ELEMENT);
      if (errorNode != null) node.removeChild(errorNode);
      ASTNode parent = node.getTreeParent();

      // If the if statement sits inside an expression statement, a copy replaces that wrapper in
      // the grandparent. The copy is returned because the original node stays inside the detached
      // wrapper.
      if (parent.getElementType() == JSElementTypes.EXPRESSION_STATEMENT) {
        ASTNode grandParent = parent.getTreeParent();
        ASTNode newNode = node.copyElement();
        grandParent.replaceChild(parent, newNode);
        return newNode;
      }
    }
    return node;
  }

  @Override
  protected boolean willWrapExpression() {
    return !processingCondition;
  }
}
