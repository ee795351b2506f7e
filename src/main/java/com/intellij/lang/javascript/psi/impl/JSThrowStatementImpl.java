/*
 * PSI node for a JavaScript `throw` statement: it finds the thrown expression, dispatches visitors
 * and decides whether the throw leaves its enclosing function. The static exit check is
 * package-visible so the throw expression node reuses it.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.psi.JSCatchBlock;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSThrowStatement;
import com.intellij.lang.javascript.psi.JSTryStatement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

public class JSThrowStatementImpl extends JSStatementImpl implements JSThrowStatement {
  public JSThrowStatementImpl(final IElementType elementType) {
    super(elementType);
  }

  public JSExpression getExpression() {
    // Takes the first child in the expression token set; null when the throw has no operand.
    final ASTNode expressionNode = getNode().findChildByType(JSExtendedLanguagesTokenSetProvider.EXPRESSIONS);
    return expressionNode != null ? (JSExpression)expressionNode.getPsi() : null;
  }

  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSThrowStatement(this);
    } else {
      visitor.visitElement(this);
    }
  }

  public boolean isValidFunctionExit() {
    return isFunctionExit(this);
  }

  static boolean isFunctionExit(@NotNull JSElement exit) {
    // Strict search skips the element itself and stops at the nearest function, so a try statement
    // outside that function is ignored.
    final JSTryStatement tryStatement = PsiTreeUtil.getParentOfType(exit, JSTryStatement.class, true, JSFunction.class);

    if (tryStatement == null) {
      // No enclosing try inside the function, so nothing here can catch the throw.
      return true;
    }
    // A throw inside the finally block is not caught by this try.
    if (PsiTreeUtil.isAncestor(tryStatement.getFinallyStatement(), exit, true)) {
      return true;
    }
    final JSCatchBlock[] catchBlocks = tryStatement.getAllCatchBlocks();

    // With no catch blocks the throw passes through a try/finally. Otherwise only a throw inside
    // the last catch block counts as an exit; for `try { throw e } catch (x) {}` the throw is
    // outside the catch, so the result is false.
    return catchBlocks.length == 0 || PsiTreeUtil.isAncestor(catchBlocks[catchBlocks.length - 1], exit, true);
  }
}
