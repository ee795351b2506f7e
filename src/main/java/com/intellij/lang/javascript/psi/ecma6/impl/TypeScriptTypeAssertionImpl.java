/*
 * Models a TypeScript type assertion expression whose children are a type node and an inner
 * expression. Visitors dispatch through accept, the asserted type comes from
 * TypeScriptPsiUtil.getPsiTypeElement, and isConstCast builds on getType to tell whether that type
 * is a const type.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptConstType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAssertion;
import com.intellij.lang.javascript.psi.impl.JSExpressionImpl;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class TypeScriptTypeAssertionImpl extends JSExpressionImpl implements TypeScriptTypeAssertion {

  public TypeScriptTypeAssertionImpl(IElementType elementType) {
    super(elementType);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // A JSElementVisitor gets the dedicated visitTypeScriptCastExpression callback; any other
    // visitor falls back to the generic handling in the superclass.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptCastExpression(this);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  public TypeScriptType getType() {
    return TypeScriptPsiUtil.getPsiTypeElement(this);
  }

  @Override
  public JSExpression getExpression() {
    // Takes the first child whose element type is in the EXPRESSIONS set; when no child matches,
    // the lookup and the result are null.
    return (JSExpression)findPsiChildByType(JSElementTypes.EXPRESSIONS);
  }

  @Override
  public boolean isConstCast() {
    // A missing type gives false, because instanceof is false for null.
    return getType() instanceof TypeScriptConstType;
  }
}
