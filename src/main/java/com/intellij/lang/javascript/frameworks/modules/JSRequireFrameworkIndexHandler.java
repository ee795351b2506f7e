/*
 * Tells the JavaScript stub indexer to keep call expressions whose callee reference starts with a
 * node whose text is "require", and literals passed directly as arguments to such calls.
 * hasSignificantValue flags literals in require calls through the PSI instead of the AST.
 */
package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSRequireFrameworkIndexHandler extends FrameworkIndexingHandler {

  @Override
  public boolean shouldCreateStubForCallExpression(final ASTNode node) {
    final ASTNode methodExpression = node.getFirstChildNode();
    // A callee that is not a reference expression, such as a call or a parenthesized expression,
    // never qualifies.
    if (methodExpression.getElementType() != JSElementTypes.REFERENCE_EXPRESSION) {
      return false;
    }
    final ASTNode referencedNameElement = methodExpression.getFirstChildNode();
    // Compared ignoring case, so "Require" also qualifies.
    return "require".equalsIgnoreCase(referencedNameElement.getText());
  }

  @Override
  public boolean shouldCreateStubForLiteral(final ASTNode node) {
    return checkRequireCall(node.getTreeParent());
  }

  private boolean checkRequireCall(@Nullable ASTNode parent) {
    // The literal must sit directly in the argument list, in any position, whose parent is a
    // stubbed call expression.
    if (parent != null && parent.getElementType() == JSElementTypes.ARGUMENT_LIST) {
      final ASTNode grandParent = parent.getTreeParent();
      return grandParent != null && grandParent.getElementType() == JSStubElementTypes.CALL_EXPRESSION &&
             shouldCreateStubForCallExpression(grandParent);
    }

    return false;
  }

  @Override
  public boolean hasSignificantValue(@NotNull JSLiteralExpression expression) {
    PsiElement parent = expression.getParent();
    if (parent instanceof JSArgumentList) {
      PsiElement element = parent.getParent();
      // Relies on the PSI's own isRequireCall check rather than the case-insensitive text test
      // used for stubs.
      if (element instanceof JSCallExpression && ((JSCallExpression)element).isRequireCall()) {
        return true;
      }
    }
    return false;
  }
}
