/*
 * Element type for computed property names, binding ES6ComputedName PSI to ES6ComputedNameStub
 * through JSStubElementType. construct wraps a node in ES6ComputedNameImpl, createStub captures
 * parsed PSI in an ES6ComputedNameStubImpl, and deserialize rebuilds that stub class from a
 * StubInputStream, so stored and rebuilt stubs match.
 */
package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.ecmascript6.psi.impl.ES6ComputedNameImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ComputedNameStub;
import com.intellij.lang.ecmascript6.stubs.impl.ES6ComputedNameStubImpl;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ComputedNameElementType extends JSStubElementType<ES6ComputedNameStub, ES6ComputedName> {
  public ES6ComputedNameElementType() {
    // "ES6ComputedName" is the debug name given to JSStubElementType.
    super("ES6ComputedName");
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    // Always returns a new object, though the base contract allows null.
    return new ES6ComputedNameImpl(node);
  }

  @NotNull
  @Override
  public ES6ComputedNameStub createStub(@NotNull ES6ComputedName psi, StubElement parentStub) {
    // Passes this so the stub refers back to this element type.
    return new ES6ComputedNameStubImpl(psi, parentStub, this);
  }

  @NotNull
  @Override
  public ES6ComputedNameStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    // Reads through the same stub class that createStub builds.
    return new ES6ComputedNameStubImpl(dataStream, parentStub, this);
  }
}
