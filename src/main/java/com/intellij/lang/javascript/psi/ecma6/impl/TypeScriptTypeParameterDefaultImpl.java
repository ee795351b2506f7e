/*
 * Represents the default clause of a TypeScript type parameter as a stub-based PSI element, built
 * from an AST node or a stub. It mirrors the constraint clause:
 * TypeScriptTypeParameterImpl.getDefault finds this child and reads the default type through
 * getTypeElement, which delegates to TypeScriptPsiUtil.getStubOrPsiTypeElement.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterDefault;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeParameterDefaultStub;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeParameterDefaultImpl extends JSStubElementImpl<TypeScriptTypeParameterDefaultStub>
  implements TypeScriptTypeParameterDefault, StubBasedPsiElement<TypeScriptTypeParameterDefaultStub> {

  public TypeScriptTypeParameterDefaultImpl(ASTNode node) {
    super(node);
  }

  public TypeScriptTypeParameterDefaultImpl(TypeScriptTypeParameterDefaultStub stub, IStubElementType elementType) {
    super(stub, elementType);
  }

  @Nullable
  @Override
  public TypeScriptType getTypeElement() {
    // The result is nullable, and getDefault returns that null to its callers unchanged.
    return TypeScriptPsiUtil.getStubOrPsiTypeElement(this);
  }
}
