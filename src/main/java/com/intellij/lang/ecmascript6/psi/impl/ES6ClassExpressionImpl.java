/*
 * Class-expression PSI that answers namespace queries from its stub when one is attached, and
 * otherwise from the element found by JSPsiImplUtils.getInitializedElement. The three static
 * helpers share that stub-first, then-PSI order and are generic over any ES6ClassImpl that is also
 * an ES6ClassExpression, so other implementations can call them. getJSNamespace never returns
 * null: when the helper yields nothing, it falls back to the cached namespace of ES6ClassImpl.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ClassExpression;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ClassStub;
import com.intellij.lang.ecmascript6.types.ES6ClassExpressionElementType;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ClassExpressionImpl extends ES6ClassImpl implements ES6ClassExpression {
  public ES6ClassExpressionImpl(ASTNode node) {
    super(node);
  }

  public ES6ClassExpressionImpl(ES6ClassStub stub, ES6ClassExpressionElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public JSExpression replace(final JSExpression expression) {
    // Replacement goes through JSChangeUtil.replaceExpression, which returns the expression now in
    // the tree.
    return JSChangeUtil.replaceExpression(this, expression);
  }

  @Override
  @Nullable
  public JSQualifiedName getNamespace() {
    return getClassExpressionNamespaceImpl(this);
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    return isNamespaceExplicitlyDeclaredImpl(this);
  }

  @Override
  @NotNull
  public JSNamespace getJSNamespace() {
    final JSNamespace namespace = getJSNamespaceImpl(this);
    // A null from the helper, meaning no stub and no initialized element, falls through to the
    // superclass's cached computation.
    return namespace != null ? namespace : super.getJSNamespace();
  }

  @Nullable
  public static <T extends ES6ClassImpl & ES6ClassExpression> JSNamespace getJSNamespaceImpl(T classExpression) {
    // The green stub is used only when it is already present, so stub-backed queries are answered
    // without reading the AST.
    final ES6ClassStub stub = classExpression.getGreenStub();
    if (stub != null) {
      return stub.getJSNamespace();
    }

    // With no stub, the namespace comes from the element JSPsiImplUtils.getInitializedElement
    // returns; it is null when that element is absent.
    JSQualifiedNamedElement namedElement = JSPsiImplUtils.getInitializedElement(classExpression);
    return namedElement != null ? namedElement.getJSNamespace() : null;
  }

  @Nullable
  public static <T extends ES6ClassImpl & ES6ClassExpression> JSQualifiedName getClassExpressionNamespaceImpl(T classExpression) {
    final ES6ClassStub stub = classExpression.getGreenStub();
    if (stub != null) {
      return stub.getNamespace();
    }

    // Same stub-then-PSI order as getJSNamespaceImpl, but for the qualified name rather than the
    // JSNamespace object.
    JSQualifiedNamedElement namedElement = JSPsiImplUtils.getInitializedElement(classExpression);
    return namedElement != null ? namedElement.getNamespace() : null;

  }

  public static <T extends ES6ClassImpl & ES6ClassExpression> boolean isNamespaceExplicitlyDeclaredImpl(T classExpression) {
    final ES6ClassStub stub = classExpression.getGreenStub();
    if (stub != null) {
      return stub.isNamespaceExplicitlyDeclared();
    }

    JSQualifiedNamedElement namedElement = JSPsiImplUtils.getInitializedElement(classExpression);
    // It is false when there is no stub and no initialized element.
    return namedElement != null && namedElement.isNamespaceExplicitlyDeclared();
  }
}
