/*
 * PSI element for a Flow maybe type (`?T`), built from an AST node or a stub. It finds the single
 * wrapped type child and turns it into a decorated type that carries the nullable mark on top of
 * the inner type. When no inner type exists, for example in incomplete code, it falls back to the
 * any type.
 */
package com.intellij.lang.javascript.flow.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.FlowJSMaybeType;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.JSStubElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSDecoratedType;
import com.intellij.lang.javascript.psi.types.JSDecoratedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.psi.StubBasedPsiElement;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowJSMaybeTypeImpl extends JSStubElementImpl<JSStubElement<FlowJSMaybeType>> implements FlowJSMaybeType, StubBasedPsiElement<JSStubElement<FlowJSMaybeType>> {

  public FlowJSMaybeTypeImpl(ASTNode node) {
    super(node);
  }

  public FlowJSMaybeTypeImpl(JSStubElement<FlowJSMaybeType> stub) {
    // The element type is taken from the stub, so only one stub argument is needed.
    super(stub, stub.getStubType());
  }

  public @Nullable JSTypeDeclaration getInnerType() {
    // Looks up the type child through the stub or the AST, whichever is present, and returns null
    // when the `?` has no operand.
    return JSPsiImplUtils.getStubOrPsiTypeElement(this);
  }

  @Override
  public @NotNull JSType getJSType() {
    JSTypeDeclaration inner = getInnerType();

    if (inner != null) {
      JSType isType = inner.getJSType();

      // a maybe type is the inner type marked as nullable
      return new JSDecoratedTypeImpl(JSTypeSourceFactory.createTypeSource(this, true), isType, Collections.singleton(JSDecoratedType.TypeDecoration.JSDOC_NULLABLE));
    }

    // A missing operand yields the any type instead of null, which keeps the @NotNull contract.
    return JSAnyType.get(this, true);
  }
}
