/*
 * Ties together the PSI, AST and stub forms of use-namespace directives. The framework calls
 * createStub when it builds the stub tree from parsed PSI. It calls construct when an AST node
 * needs a PSI wrapper, and deserialize when it loads a stored stub. Both stub paths pass this type
 * into the stub, so the stub can tell which element type produced it.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecmal4.JSUseNamespaceDirective;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSUseNamespaceDirectiveImpl;
import com.intellij.lang.javascript.psi.stubs.JSUseNamespaceDirectiveStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSUseNamespaceDirectiveStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class JSUseNamespaceDirectiveType extends JSStubElementType<JSUseNamespaceDirectiveStub, JSUseNamespaceDirective> {
  public JSUseNamespaceDirectiveType() {
    super("USE_NAMESPACE_DIRECTIVE");
  }

  @NotNull
  @Override
  public JSUseNamespaceDirectiveStub createStub(@NotNull final JSUseNamespaceDirective psi, final StubElement parentStub) {
    return new JSUseNamespaceDirectiveStubImpl(psi, parentStub, this);
  }

  @Override
  public PsiElement construct(final ASTNode node) {
    // Always returns a new wrapper around the given node; no stub is read or built on this path.
    return new JSUseNamespaceDirectiveImpl(node);
  }

  @NotNull
  @Override
  public JSUseNamespaceDirectiveStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    return new JSUseNamespaceDirectiveStubImpl(dataStream,
                                               parentStub,
                                               this);
  }
}
