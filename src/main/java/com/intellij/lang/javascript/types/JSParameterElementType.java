/*
 * Describes the stub element type for a JavaScript formal parameter. createStub builds a
 * JSParameterStubImpl from the PSI parameter, and deserialize reads one back from a stub stream.
 * construct wraps a parsed AST node in a JSParameterImpl.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.impl.JSParameterImpl;
import com.intellij.lang.javascript.psi.stubs.JSParameterStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSParameterStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class JSParameterElementType extends JSStubElementType<JSParameterStub, JSParameter>{
  public JSParameterElementType() {
    // The no-argument form fixes the debug name, while the second constructor lets a caller
    // register the same behaviour under another name.
    this("FORMAL_PARAMETER");
  }

  public JSParameterElementType(final String debugName) {
    super(debugName);
  }

  @Override
  @NotNull
  public JSParameterStub createStub(@NotNull JSParameter psi, StubElement parentStub) {
    return new JSParameterStubImpl(psi, parentStub, this);
  }

  @Override
  public PsiElement construct(ASTNode node) {
    return new JSParameterImpl(node);
  }

  @Override
  @NotNull
  public JSParameterStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new JSParameterStubImpl(dataStream, parentStub, this);
  }

  @Override
  public boolean shouldIndexSymbol(@NotNull final JSParameter psi) {
    // Answers false for every parameter without looking at its content.
    return false;
  }
}
