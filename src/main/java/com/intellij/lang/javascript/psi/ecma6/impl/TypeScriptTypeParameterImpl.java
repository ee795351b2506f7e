/*
 * Represents a named TypeScript type parameter that can be stored in stubs. Its optional
 * constraint and default live in separate child clauses, each unwrapped to its type. The owning
 * declaration is found by walking the context up from the enclosing parameter list, and
 * getGenericId builds an identity for type substitution from this element and its name.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterConstraint;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterDefault;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.impl.JSNamedElementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeParameterStub;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeParameterImpl extends JSNamedElementImpl<TypeScriptTypeParameterStub> implements TypeScriptTypeParameter {

  public TypeScriptTypeParameterImpl(ASTNode node) {
    super(node);
  }

  public TypeScriptTypeParameterImpl(TypeScriptTypeParameterStub stub, IStubElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // A JSElementVisitor gets visitTypeScriptTypeParameter; other visitors use the superclass
    // behaviour.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptTypeParameter(this);
    }
    else {
      super.accept(visitor);
    }
  }

  @Nullable
  @Override
  public TypeScriptType getTypeConstraint() {
    // Two levels can be absent: with no constraint clause the result is null here, and a clause
    // without a type gives null from getTypeElement.
    final TypeScriptTypeParameterConstraint constraint = getStubOrPsiChild(TypeScriptElementTypes.TYPE_PARAMETER_CONSTRAINT);
    return constraint != null ? constraint.getTypeElement() : null;
  }

  @Nullable
  @Override
  public TypeScriptType getDefault() {
    // Uses the same two-step lookup as getTypeConstraint, but on the default clause.
    final TypeScriptTypeParameterDefault defaultClause = getStubOrPsiChild(TypeScriptElementTypes.TYPE_PARAMETER_DEFAULT);
    return defaultClause != null ? defaultClause.getTypeElement() : null;
  }

  @Nullable
  @Override
  public TypeScriptTypeParameterListOwner getOwner() {
    // The context is used rather than the plain parent. An owner is only looked for when that
    // context is a type parameter list, so a parameter placed anywhere else has no owner and the
    // method returns null.
    final PsiElement context = getContext();
    if (context instanceof TypeScriptTypeParameterList) {
      return PsiTreeUtil.getContextOfType(context, TypeScriptTypeParameterListOwner.class);
    }
    return null;
  }

  @NotNull
  @Override
  public JSTypeSubstitutor.JSTypeGenericId getGenericId() {
    // Creates a new id object on every call from this element and its current name.
    return new TypeScriptTypeParser.TypeParameterGenericId(this, getName());
  }
}
