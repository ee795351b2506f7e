/*
 * Holds the ordered type parameters of a generic TypeScript declaration and makes them visible to
 * declaration processing. getTypeParameters collects the TYPE_PARAMETER children from the stub or
 * the PSI tree, and processDeclarations feeds that array to a scope processor.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeParameterListStub;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.NotNull;

public class TypeScriptTypeParameterListImpl extends JSStubElementImpl<TypeScriptTypeParameterListStub> implements
                                                                                                       TypeScriptTypeParameterList {
  public TypeScriptTypeParameterListImpl(ASTNode node) {
    super(node);
  }

  public TypeScriptTypeParameterListImpl(TypeScriptTypeParameterListStub stub, IStubElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor,
                                     @NotNull ResolveState state,
                                     PsiElement lastParent,
                                     @NotNull PsiElement place) {
    // lastParent and place are not consulted, so every parameter is offered no matter where the
    // lookup started.
    final TypeScriptTypeParameter[] typeParameters = getTypeParameters();
    for (TypeScriptTypeParameter typeParameter

        : typeParameters) {
      // A false from the processor asks the walk to stop, so the loop ends at once and passes
      // false up. With parameters T and U, a stop on T returns false without offering U. An empty
      // list offers nothing and returns true.
      if (!processor.execute(typeParameter, state)) {
        return false;
      }
    }
    return true;
  }

  @NotNull
  @Override
  public TypeScriptTypeParameter[] getTypeParameters() {
    // ARRAY_FACTORY lets the helper build an array typed as TypeScriptTypeParameter.
    return getStubOrPsiChildren(TypeScriptElementTypes.TYPE_PARAMETER, TypeScriptTypeParameter.ARRAY_FACTORY);
  }
}
