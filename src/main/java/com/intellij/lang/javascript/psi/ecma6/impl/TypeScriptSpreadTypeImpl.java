/*
 * Implements the stub-backed PSI element for a TypeScript spread type. getJSType reads the single
 * inner type element through the stub or the tree and wraps its JSType in a spread type, falling
 * back to the any type when no inner type is available.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSpreadType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptSpreadTypeStub;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSSpreadTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptSpreadTypeImpl extends JSStubElementImpl<TypeScriptSpreadTypeStub> implements StubBasedPsiElement<TypeScriptSpreadTypeStub>,
                                                                                                    TypeScriptSpreadType {
  public TypeScriptSpreadTypeImpl(final ASTNode node) {
    super(node);
  }

  public TypeScriptSpreadTypeImpl(final TypeScriptSpreadTypeStub stub, final IStubElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    // JavaScript visitors get the dedicated spread-type callback; others use the default handling.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptSpreadType(this);
    } else {
      super.accept(visitor);
    }
  }

  @Nullable
  public TypeScriptType getInnerType() {
    // Reads through the stub when available, so the inner type is reachable without the AST; a
    // null result is handled by getJSType.
    return TypeScriptPsiUtil.getStubOrPsiTypeElement(this);
  }

  @Override
  public @NotNull JSType getJSType() {
    final TypeScriptType type = getInnerType();
    final JSType innerType = type == null ? null : type.getJSType();
    // The source is created before the null check because both the spread result and the any
    // fallback need it.
    final JSTypeSource source = JSTypeSourceFactory.createTypeSource(this, true);
    // A missing inner element or a null inner type gives the any type instead of a spread over
    // nothing.
    return innerType == null ? JSAnyType.get(source) : new JSSpreadTypeImpl(source, innerType);
  }
}
