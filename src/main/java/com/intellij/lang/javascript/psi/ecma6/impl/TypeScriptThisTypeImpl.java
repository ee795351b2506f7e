/*
 * PSI element for a TypeScript `this` type that serves as its own reference. Resolving it walks up
 * the stub or PSI tree to the nearest enclosing JSClass. getJSType uses the same lookup to wrap
 * that class's named type in a generic this-type, and falls back to the any type when no class
 * encloses it.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptThisType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptThisTypeStub;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptGenericThisTypeImpl;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.impl.SharedPsiElementImplUtil;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptThisTypeImpl extends JSStubElementImpl<TypeScriptThisTypeStub> implements TypeScriptThisType,
                                                                                                 StubBasedPsiElement<TypeScriptThisTypeStub> {
  public TypeScriptThisTypeImpl(final ASTNode node) {
    super(node);
  }

  public TypeScriptThisTypeImpl(TypeScriptThisTypeStub stub, IStubElementType type) {
    super(stub, type);
  }

  @Override
  public PsiReference getReference() {
    // The element is its own reference, so getReferences, getElement and getRangeInElement all
    // describe this same node.
    return this;
  }

  @NotNull
  @Override
  public PsiReference[] getReferences() {
    //noinspection ConstantConditions
    return SharedPsiElementImplUtil.getReferences(this);
  }

  @NotNull
  @Override
  public PsiElement getElement() {
    return this;
  }

  /**
   * The range covers the whole element text: a node of length 4 gives the range 0 to 4.
   */
  @NotNull
  @Override
  public TextRange getRangeInElement() {
    //noinspection ConstantConditions
    return new TextRange(0, getTextLength());
  }

  @NotNull
  @Override
  public String getCanonicalText() {
    //noinspection ConstantConditions
    return getText();
  }

  /**
   * Rename leaves the tree untouched and returns this element, as bindToElement does below.
   */
  @Override
  public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
    return this;
  }

  @Override
  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    return this;
  }

  /**
   * This is an identity check against the class found by resolve, so it returns false for any
   * other element and whenever resolve returns null.
   */
  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    return resolve() == element;
  }

  /**
   * A soft reference is not reported as unresolved, for example when no class encloses it.
   */
  @Override
  public boolean isSoft() {
    return true;
  }

  /**
   * The stub-aware lookup climbs through stub parents when they are available and returns null
   * when no class encloses the element.
   */
  @Nullable
  @Override
  public PsiElement resolve() {
    return PsiTreeUtil.getStubOrPsiParentOfType(this, JSClass.class);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // JS visitors get the type-specific callback; any other visitor falls back to the generic
    // visit.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptThisType(this);
    }
    else {
      super.accept(visitor);
    }
  }

  @NotNull
  @Override
  public JSType getJSType() {
    final JSClass jsClass = PsiTreeUtil.getStubOrPsiParentOfType(this, JSClass.class);
    if (jsClass != null) {
      // When the class has no qualified name, superClassType stays null and only the class source
      // goes into the this-type.
      final String classQualifiedName = jsClass.getQualifiedName();
      final JSType superClassType =
        classQualifiedName == null
        ? null
        : JSNamedTypeFactory
          .createType(classQualifiedName, JSTypeSourceFactory.createTypeSource(this, true), JSContext.INSTANCE);
      return new TypeScriptGenericThisTypeImpl(JSTypeSourceFactory.createTypeSource(jsClass, true), superClassType);
    }
    // With no enclosing class, there is nothing for `this` to refer to, so the result is the any
    // type.
    return JSAnyType.get(this, true);
  }
}
