/*
 * PSI element for a TypeScript cast of the form `expr as Type`. It exposes the operand expression
 * and the target type node. isConstCast reports `as const`, which it detects from the class of the
 * type node.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptAsExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptConstType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.impl.JSExpressionImpl;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptAsExpressionImpl extends JSExpressionImpl implements TypeScriptAsExpression {
  public TypeScriptAsExpressionImpl(IElementType elementType) {
    super(elementType);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // This element is visited as a cast expression, so JavaScript visitors handle it with
    // visitTypeScriptCastExpression.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptCastExpression(this);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  public TypeScriptType getType() {
    // The type is read from the PSI tree only; there is no stub path here.
    return TypeScriptPsiUtil.<TypeScriptType>getPsiTypeElement(this);
  }

  @Nullable
  @Override
  public JSExpression getExpression() {
    // Takes the first child whose type is in the expression set; null when the operand is missing,
    // for example in incomplete code.
    final ASTNode element = findChildByType(JSElementTypes.EXPRESSIONS);
    return element == null ? null : element.getPsi(JSExpression.class);
  }

  @Override
  public boolean isConstCast() {
    // If getType returns null, instanceof is false, so a cast with no type is not a const cast.
    return getType() instanceof TypeScriptConstType;
  }
}
