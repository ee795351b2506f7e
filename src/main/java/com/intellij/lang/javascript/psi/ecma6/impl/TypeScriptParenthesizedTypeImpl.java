/*
 * Represents a parenthesized type such as `(A | B)`, built from an AST node or a stub. The
 * parentheses only group: the inner type element is found through TypeScriptPsiUtil and supplies
 * the JSType unchanged.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptParenthesizedType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptParenthesizedTypeStub;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptParenthesizedTypeImpl extends JSStubElementImpl<TypeScriptParenthesizedTypeStub> implements TypeScriptParenthesizedType, StubBasedPsiElement<TypeScriptParenthesizedTypeStub> {

  public TypeScriptParenthesizedTypeImpl(ASTNode node) {
    super(node);
  }

  public TypeScriptParenthesizedTypeImpl(final TypeScriptParenthesizedTypeStub element) {
    super(element, TypeScriptElementTypes.PARENTHESIZED_TYPE);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptParenthesizedType(this);
    }
    else {
      super.accept(visitor);
    }
  }

  @Nullable
  @Override
  public TypeScriptType getInnerType() {
    // Returns the single type element inside the parentheses, or null when there is none.
    return TypeScriptPsiUtil.getStubOrPsiTypeElement(this);
  }

  @NotNull
  @Override
  public JSType getJSType() {
    TypeScriptType innerType = getInnerType();
    // With no inner type, as in an incomplete `()`, the result falls back to the any type instead
    // of null, keeping getJSType non-null.
    return innerType == null ? JSAnyType.get(this, true) : innerType.getJSType();
  }
}
