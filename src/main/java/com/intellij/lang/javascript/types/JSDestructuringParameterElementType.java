/*
 * Element type for destructuring patterns in parameter position. It pairs
 * JSDestructuringParameterImpl PSI with JSDestructuringParameterStubImpl stubs, which are built
 * either from PSI or from a stub stream. Unlike the array, object and property types, it does not
 * override shouldCreateStub, so the decision on whether a parameter pattern gets a stub is left to
 * JSStubElementType.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSDestructuringParameter;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.impl.JSDestructuringParameterImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSDestructuringParameterStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDestructuringParameterElementType extends JSStubElementType<JSDestructuringParameterStubImpl, JSDestructuringParameter> {
  public JSDestructuringParameterElementType() {
    super("DESTRUCTURING_PARAMETER");
  }

  @Override
  public @NotNull JSDestructuringParameterStubImpl createStub(@NotNull JSDestructuringParameter psi, StubElement parentStub) {
    return new JSDestructuringParameterStubImpl(psi, parentStub);
  }

  @Override
  public @Nullable PsiElement construct(ASTNode node) {
    // Every AST node of this type becomes a JSDestructuringParameterImpl. This method never
    // returns null, even though @Nullable allows it.
    return new JSDestructuringParameterImpl(node);
  }

  @Override
  public @NotNull JSDestructuringParameterStubImpl deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new JSDestructuringParameterStubImpl(dataStream, parentStub);
  }
}
