/*
 * The type is read through the parent: only a cast parent supplies an operand, whose expression
 * type is then resolved, and any missing step yields any.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCastExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptConstType;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.TypeScriptConstTypeStub;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.NotNull;

/**
 * PSI for the "const" of "x as const" (or "&lt;const&gt;x"): the cast keeps the type of its operand, read in a
 * const context.
 */
public class TypeScriptConstTypeImpl extends JSStubElementImpl<TypeScriptConstTypeStub> implements TypeScriptConstType {
  /**
   * Built from a parsed tree node.
   */
  public TypeScriptConstTypeImpl(ASTNode node) {
    super(node);
  }

  /**
   * Built from a stub together with its element type.
   */
  public TypeScriptConstTypeImpl(TypeScriptConstTypeStub stub, IStubElementType elementType) {
    super(stub, elementType);
  }

  @NotNull
  @Override
  public JSType getJSType() {
    PsiElement parent = getParent();
    // Outside a cast expression there is no operand, so the result falls back to any.
    JSExpression operand = parent instanceof TypeScriptCastExpression ? ((TypeScriptCastExpression)parent).getExpression() : null;
    // The operand's type is resolved from the expression; a null result also falls back to any.
    JSType type = operand != null ? JSResolveUtil.getExpressionJSType(operand) : null;
    return type != null ? type : JSAnyType.get(this, true);
  }
}
