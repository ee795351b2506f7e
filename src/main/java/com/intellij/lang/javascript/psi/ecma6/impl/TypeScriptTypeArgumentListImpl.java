/*
 * Represents a TypeScript type argument list as a stub-capable PSI element that can be built
 * either from a parsed AST node or from a stub, and exposes its type arguments by passing itself
 * to TypeScriptPsiUtil.getStubOrPsiTypeElements.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeArgumentListStub;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.NotNull;

public class TypeScriptTypeArgumentListImpl extends JSStubElementImpl<TypeScriptTypeArgumentListStub> implements TypeScriptTypeArgumentList {

  public TypeScriptTypeArgumentListImpl(ASTNode node) {
    super(node);
  }

  public TypeScriptTypeArgumentListImpl(TypeScriptTypeArgumentListStub stub, IStubElementType signature) {
    super(stub, signature);
  }

  @Override
  @NotNull
  public JSTypeDeclaration[] getTypeArguments() {
    // The @NotNull contract passes through from the helper, so callers can iterate the returned
    // array without checking for null.
    return TypeScriptPsiUtil.getStubOrPsiTypeElements(this);
  }
}
