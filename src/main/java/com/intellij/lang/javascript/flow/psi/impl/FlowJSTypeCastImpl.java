/*
 * Flow type cast `(expr: T)` shown through the same interfaces as a TypeScript cast expression, so
 * code written for TypeScript casts also works on it. It can be built from an AST node or from a
 * stub. The operand expression is read from the AST, and the target type is read from the stub or
 * the AST.
 */
package com.intellij.lang.javascript.flow.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCastExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.impl.FlowJSTypeCastStubImpl;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/* Flow type cast, exposed as the same psi as a TypeScript cast */
public class FlowJSTypeCastImpl extends JSStubElementImpl<FlowJSTypeCastStubImpl> implements StubBasedPsiElement<FlowJSTypeCastStubImpl>, JSExpression, TypeScriptCastExpression {
  public FlowJSTypeCastImpl(ASTNode node) {
    super(node);
  }

  public FlowJSTypeCastImpl(FlowJSTypeCastStubImpl stub, IStubElementType type) {
    super(stub, type);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // JavaScript visitors treat it exactly like a TypeScript cast.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptCastExpression(this);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  public TypeScriptType getType() {
    // Returns null when the target type is missing or is not a TypeScriptType.
    return ObjectUtils.tryCast(getResultType(), TypeScriptType.class);
  }

  @Override
  public JSExpression getExpression() {
    // Takes the first child whose type is in the expression set, and returns null if none is
    // present.
    return (JSExpression)findChildByType(JSElementTypes.EXPRESSIONS);
  }

  @Override
  public boolean isConstCast() {
    // The cast is never reported as a const cast.
    return false;
  }

  public @Nullable JSTypeDeclaration getResultType() {
    return TypeScriptPsiUtil.getStubOrPsiTypeElement(this);
  }

  @Override
  public JSExpression replace(JSExpression newExpression) {
    // Substitutes the new expression for the whole cast node, parentheses and annotation included.
    return JSChangeUtil.replaceExpression(this, newExpression);
  }
}
