/*
 * PSI node for a JavaScript `throw` used as an expression, modelled as a prefix expression whose
 * operator is the `throw` keyword; it routes visitors to the throw-specific callback and shares
 * the function-exit rule with the statement form.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSThrowExpression;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSThrowExpressionImpl extends JSPrefixExpressionImpl implements JSThrowExpression{
  public JSThrowExpressionImpl(final IElementType elementType) {
    super(elementType);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    // JavaScript-aware visitors get the dedicated throw callback; any other visitor falls back to
    // the generic element visit.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSThrowExpression(this);
    } else {
      visitor.visitElement(this);
    }
  }
  @Nullable
  @Override
  public ASTNode getOperationNode() {
    // Null when the node has no `throw` keyword child.
    return getNode().findChildByType(JSTokenTypes.THROW_KEYWORD);
  }

  public boolean isValidFunctionExit() {
    // Delegates so expression and statement forms follow one exit rule.
    return JSThrowStatementImpl.isFunctionExit(this);
  }
}
