/*
 * Implements the spread expression node, in either AST-backed or stub-backed form. The type of the
 * spread operand is computed by the dialect's type helper as the type obtained by indexing the
 * operand. That computation happens in calculateType, and getInnerExpressionType reads it back
 * through getJSType. Visitors that are not JavaScript visitors fall back to the inherited accept.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSTypeHelper;
import com.intellij.lang.javascript.psi.stubs.impl.JSSpreadExpressionStubImpl;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSSpreadExpressionImpl extends JSStubElementImpl<JSSpreadExpressionStubImpl>
  implements JSSpreadExpression, StubBasedPsiElement<JSSpreadExpressionStubImpl>, JSCachingTypeOwner {
  public JSSpreadExpressionImpl(final ASTNode node) {
    super(node);
  }

  public JSSpreadExpressionImpl(final JSSpreadExpressionStubImpl stub, final IStubElementType type) {
    super(stub, type);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSSpreadExpression(this);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  public JSExpression getExpression() {
    // Returns the first child whose type is in the expression set, or null when the operand is
    // missing.
    return (JSExpression)findChildByType(JSElementTypes.EXPRESSIONS);
  }

  @Override
  @Nullable
  public JSType getInnerExpressionType() {
    // Goes through getJSType rather than calling calculateType directly.
    return getJSType();
  }

  @Override
  public JSExpression replace(JSExpression newExpression) {
    return JSChangeUtil.replaceExpression(this, newExpression);
  }

  @Nullable
  @Override
  public JSType calculateType() {
    JSTypeHelper helper = JSDialectSpecificHandlersFactory.forElement(this).getTypeHelper();
    // The dialect's helper is chosen for this element, so TypeScript and plain JavaScript may
    // yield different types; a null operand is passed through to the helper as is.
    return helper.getTypeForIndexing(getExpression(), this);
  }

  public boolean requiresTypeChecking() {
    return false;
  }
}
