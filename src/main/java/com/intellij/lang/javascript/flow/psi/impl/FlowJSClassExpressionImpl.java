/*
 * Gives a Flow class expression the behaviour of an ES6 class expression while keeping the Flow
 * class base. Replacement goes through the shared expression change utility, and each namespace
 * query is answered by the static helpers of the ES6 class expression implementation, so both
 * kinds of class expression resolve namespaces the same way.
 */
package com.intellij.lang.javascript.flow.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ClassExpression;
import com.intellij.lang.ecmascript6.psi.impl.ES6ClassExpressionImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ClassStub;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.types.FlowJSClassExpressionElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A class expression in a Flow file; like an ES6 class expression, its namespace is that of the
 * element it initializes.
 */
public class FlowJSClassExpressionImpl extends FlowJSClassImpl implements ES6ClassExpression {
  public FlowJSClassExpressionImpl(@NotNull final ASTNode node) {
    super(node);
  }

  /**
   * The element type is the Flow class expression one, so a stub-built element stays a Flow class
   * expression.
   */
  public FlowJSClassExpressionImpl(@NotNull final ES6ClassStub stub, @NotNull final FlowJSClassExpressionElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public JSExpression replace(final JSExpression expression) {
    return JSChangeUtil.replaceExpression(this, expression);
  }

  @Override
  @Nullable
  public JSQualifiedName getNamespace() {
    return ES6ClassExpressionImpl.getClassExpressionNamespaceImpl(this);
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    return ES6ClassExpressionImpl.isNamespaceExplicitlyDeclaredImpl(this);
  }

  @Override
  @NotNull
  public JSNamespace getJSNamespace() {
    // The helper may find no namespace; the base class then supplies one, which keeps the not-null
    // contract.
    final JSNamespace namespace = ES6ClassExpressionImpl.getJSNamespaceImpl(this);
    return namespace != null ? namespace : super.getJSNamespace();
  }
}
