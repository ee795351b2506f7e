/*
 * PSI element for a TypeScript array type such as `T[]`, built from an AST node or from a stub.
 * getJSType wraps the element type in an array JS type. When the attribute list has the readonly
 * modifier, as in `readonly T[]`, it builds a readonly array type instead. The element type is
 * read through a stub-or-PSI lookup, so it can be resolved without loading the AST.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptArrayType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptArrayTypeStub;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSReadonlyArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptArrayTypeImpl extends JSStubElementImpl<TypeScriptArrayTypeStub> implements TypeScriptArrayType,
                                                                                                   StubBasedPsiElement<TypeScriptArrayTypeStub> {
  public TypeScriptArrayTypeImpl(final ASTNode node) {
    super(node);
  }

  public TypeScriptArrayTypeImpl(final TypeScriptArrayTypeStub stub, final IStubElementType type) {
    super(stub, type);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // JavaScript visitors get the array-type callback; other visitors use the generic dispatch.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptArrayType(this);
    }
    else {
      super.accept(visitor);
    }
  }

  @Nullable
  public TypeScriptType getType() {
    // Returns the stub child when stubs are available and the PSI child otherwise; null when no
    // element type is present.
    return TypeScriptPsiUtil.getStubOrPsiTypeElement(this);
  }

  @NotNull
  @Override
  public JSType getJSType() {
    final TypeScriptType arrayBaseType = getType();
    // A missing element type falls back to the any type, so the result is an array of any rather
    // than null.
    final JSType baseType = arrayBaseType != null ? arrayBaseType.getJSType() : JSAnyType.get(this, false);
    final JSTypeSource source = JSTypeSourceFactory.createTypeSource(this, true);
    final JSAttributeList attributeList = getAttributeList();

    // A readonly modifier selects the readonly array type; with no attribute list, or without the
    // modifier, a plain array type is built.
    if (attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.READONLY)) {
      return new JSReadonlyArrayTypeImpl(baseType, source);
    }

    return new JSArrayTypeImpl(baseType, source);
  }

  @Override
  @Nullable
  public JSAttributeList getAttributeList() {
    return JSUtils.getAttributeList(this);
  }

}
