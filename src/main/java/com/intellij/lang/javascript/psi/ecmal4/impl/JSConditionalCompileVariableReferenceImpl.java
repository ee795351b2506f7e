/*
 * Implements a conditional-compile variable reference, built directly from its element type. It
 * only gives access to its child reference expression.
 */
package com.intellij.lang.javascript.psi.ecmal4.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSConditionalCompileVariableReference;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;
import com.intellij.psi.tree.IElementType;

public class JSConditionalCompileVariableReferenceImpl extends JSElementImpl implements JSConditionalCompileVariableReference {

  public JSConditionalCompileVariableReferenceImpl(final IElementType elementType) {
    super(elementType);
  }

  public JSReferenceExpression getExpression() {
    final ASTNode node = getNode().findChildByType(JSElementTypes.REFERENCE_EXPRESSION);
    // Null when no REFERENCE_EXPRESSION child exists.
    return node != null ? (JSReferenceExpression)node.getPsi() : null;
  }
}
