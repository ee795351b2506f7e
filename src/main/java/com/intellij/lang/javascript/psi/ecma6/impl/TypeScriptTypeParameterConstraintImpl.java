/*
 * Represents the constraint clause of a TypeScript type parameter as a stub-based PSI element,
 * created from an AST node or a stub, whose only job is to hand out the constraining type.
 * TypeScriptTypeParameterImpl.getTypeConstraint looks this clause up and reads its type through
 * getTypeElement.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterConstraint;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeParameterConstraintStub;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeParameterConstraintImpl extends JSStubElementImpl<TypeScriptTypeParameterConstraintStub>
  implements TypeScriptTypeParameterConstraint, StubBasedPsiElement<TypeScriptTypeParameterConstraintStub> {

  public TypeScriptTypeParameterConstraintImpl(ASTNode node) {
    super(node);
  }

  public TypeScriptTypeParameterConstraintImpl(TypeScriptTypeParameterConstraintStub stub, IStubElementType elementType) {
    super(stub, elementType);
  }

  @Nullable
  @Override
  public TypeScriptType getTypeElement() {
    // May be null, as annotated, and getTypeConstraint passes that null on to its callers.
    return TypeScriptPsiUtil.getStubOrPsiTypeElement(this);
  }
}
