/*
 * Flags a comma left directly before the closing brace of an object literal, except in TypeScript
 * or ES6 code. The only fix deletes that comma node. findErrorNode locates the comma and returns
 * null when the last meaningful token before the brace is anything else.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;

import org.jetbrains.annotations.NotNull;

public class JSLastCommaInObjectLiteralInspection extends JSInspection {
  @Override
  @NotNull
  public String getDisplayName() {
    return JSBundle.message("js.last.comma.in.object.literal.inspection.name");
  }

  @Override
  @NotNull
  protected JSElementVisitor createVisitor(ProblemsHolder holder, LocalInspectionToolSession session) {
    final JSElementVisitor visitor = new JSElementVisitor() {
      @Override
      public void visitJSObjectLiteralExpression(final JSObjectLiteralExpression node) {
        if (DialectDetector.isTypeScript(node) || DialectDetector.isES6(node)) {
          return;
        }
        final PsiElement child = findErrorNode(node);
        if (child != null) {
          holder.registerProblem(
            child,
            JSBundle.message("javascript.validation.message.unneeded.comma"),
            JSFixFactory.getInstance().removeASTNodeFix("javascript.validation.message.remove.unneeded.comma.fix", child)
          );
        }
      }
    };
    return visitor;
  }

  public static PsiElement findErrorNode(final JSObjectLiteralExpression node) {
    final PsiElement lastChild = node.getLastChild();
    PsiElement child = lastChild != null ? lastChild.getPrevSibling() : null;
    while (child instanceof PsiWhiteSpace || child instanceof PsiComment) {
      child = child.getPrevSibling();
    }

    ASTNode childNode;
    // The PSI element must have an AST node whose type is the comma token; an empty `{}` ends on
    // the opening brace and returns null.
    if (child != null &&
        (childNode = child.getNode()) != null &&
        childNode.getElementType() == JSTokenTypes.COMMA
    ) {
      return child;
    }

    return null;
  }
}
