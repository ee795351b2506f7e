/*
 * Represents a TypeScript class written as an expression, built from either an AST node or a class
 * stub. It adds expression replacement and finds its name only among its own child nodes.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClassExpression;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSClassBase;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.stubs.TypeScriptClassStub;
import com.intellij.lang.javascript.types.TypeScriptClassElementType;

import org.jetbrains.annotations.Nullable;

public class TypeScriptClassExpressionImpl extends TypeScriptClassImpl implements TypeScriptClassExpression {
  public TypeScriptClassExpressionImpl(ASTNode node) {
    super(node);
  }

  public TypeScriptClassExpressionImpl(TypeScriptClassStub stub, TypeScriptClassElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public JSExpression replace(JSExpression expression) {
    // Replacement goes through JSChangeUtil rather than the plain PSI replace.
    return JSChangeUtil.replaceExpression(this, expression);
  }

  @Override
  @Nullable
  public ASTNode findNameIdentifier() {
    // Searches only this node's own children for the name identifier; the result may be null for
    // an unnamed class expression.
    return JSClassBase.findOwnNameIdentifier(getNode());
  }
}
