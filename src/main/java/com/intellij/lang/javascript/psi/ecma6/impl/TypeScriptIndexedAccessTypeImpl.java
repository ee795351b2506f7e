/*
 * PSI element, built from either a syntax node or a stub, that turns two child type elements into
 * an indexed-access type. getJSType reads the owner type element at index 0 and the key type
 * element at index 1 through the two getters. It evaluates each to a JSType and wraps the pair in
 * a TypeScriptIndexedAccessJSTypeImpl whose source is this element.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexedAccessType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptIndexedAccessTypeStub;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptIndexedAccessJSTypeImpl;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptIndexedAccessTypeImpl extends JSStubElementImpl<TypeScriptIndexedAccessTypeStub> implements TypeScriptIndexedAccessType {

  public TypeScriptIndexedAccessTypeImpl(ASTNode node) {
    super(node);
  }

  public TypeScriptIndexedAccessTypeImpl(TypeScriptIndexedAccessTypeStub stub, IStubElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // JS-aware visitors get the dedicated indexed-access callback; any other visitor falls back to
    // the generic dispatch in the superclass.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptIndexedAccessType(this);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  @Nullable
  public TypeScriptType getOwnerTypeElement() {
    // Index 0 is the owner and index 1 is the key, and getJSType relies on this order when it
    // builds the type.
    return TypeScriptPsiUtil.getStubOrPsiTypeElement(this, 0);
  }

  @Nullable
  public TypeScriptType getParameterTypeElement() {
    return TypeScriptPsiUtil.getStubOrPsiTypeElement(this, 1);
  }

  @Override
  @NotNull
  public JSType getJSType() {
    TypeScriptType innerTypeElement = getOwnerTypeElement();
    final JSType innerType = innerTypeElement == null ? null : innerTypeElement.getJSType();

    TypeScriptType keyTypeElement = getParameterTypeElement();
    final JSType keyType = keyTypeElement == null ? null : keyTypeElement.getJSType();
    // If either child is absent or yields no type, the result becomes any rather than a half-built
    // indexed type, which keeps the @NotNull contract.
    if (innerType == null || keyType == null) {
      return JSAnyType.get(this, true);
    }

    return new TypeScriptIndexedAccessJSTypeImpl(innerType, keyType, JSTypeSourceFactory.createTypeSource(this, true));
  }
}
