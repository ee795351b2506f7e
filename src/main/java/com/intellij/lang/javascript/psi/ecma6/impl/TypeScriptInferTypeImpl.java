/*
 * PSI element for a named infer type variable that belongs to an enclosing conditional type. Its
 * name comes from the stub when one is loaded, and otherwise from the name identifier's text.
 * getJSType turns that name into a conditional-type generic parameter keyed by getGenericId, or
 * into any when there is no name. getOwner finds the nearest TypeScriptConditionalType through the
 * context chain.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptConditionalType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInferType;
import com.intellij.lang.javascript.psi.impl.JSNamedElementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptInferTypeStub;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.TypeScriptConditionalTypeGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptInferTypeImpl extends JSNamedElementImpl<TypeScriptInferTypeStub> implements TypeScriptInferType {

  public TypeScriptInferTypeImpl(final ASTNode node) {
    super(node);
  }

  public TypeScriptInferTypeImpl(final TypeScriptInferTypeStub stub, final IStubElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptInferType(this);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  @NotNull
  public PsiElement getNavigationElement() {
    // Navigation lands on the identifier itself so that go-to actions select the name; without an
    // identifier the default navigation element is used.
    final PsiElement nameIdentifier = getNameIdentifier();
    return nameIdentifier != null ? nameIdentifier : super.getNavigationElement();
  }

  @Nullable
  @Override
  public String getVariableName() {
    // getGreenStub gives a stub only if one is already present, so stub data is preferred when it
    // exists; otherwise the identifier text is the name, and a missing identifier gives null.
    final TypeScriptInferTypeStub stub = getGreenStub();
    if (stub != null) {
      return stub.getVariableName();
    }
    final PsiElement nameElement = getNameIdentifier();
    return nameElement == null ? null : nameElement.getText();
  }

  @Override
  public @Nullable JSElement getOwner() {
    // The search walks the context chain, not only direct parents, and yields null when no
    // conditional type encloses this element.
    return PsiTreeUtil.getContextOfType(this, TypeScriptConditionalType.class);
  }

  @NotNull
  @Override
  public JSType getJSType() {
    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(this, true);

    // A nameless infer element cannot be bound to a generic id, so it yields any; a named one
    // yields a parameter built from getGenericId, with both results sharing one type source.
    return getVariableName() == null
           ? JSAnyType.get(typeSource)
           : new TypeScriptConditionalTypeGenericParameterImpl(getGenericId(), typeSource);
  }

  @NotNull
  @Override
  public JSTypeSubstitutor.JSTypeGenericId getGenericId() {
    // The id is built anew on each call from this element and the current variable name; the name
    // may be null here, which getJSType avoids by checking it first.
    return new TypeScriptTypeParser.TypeParameterGenericId(this, getVariableName());
  }
}
