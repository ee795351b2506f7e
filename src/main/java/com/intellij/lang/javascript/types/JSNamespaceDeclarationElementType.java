/*
 * Element type for namespace declarations that connects their three forms. construct wraps a
 * parsed AST node in JSNamespaceDeclarationImpl, createStub turns that PSI element into a stub,
 * and deserialize recreates the stub from a stub stream. Both stub paths pass this element type
 * and the parent stub to the stub constructor.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecmal4.JSNamespaceDeclaration;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSNamespaceDeclarationImpl;
import com.intellij.lang.javascript.psi.stubs.JSNamespaceDeclarationStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSNamespaceDeclarationStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class JSNamespaceDeclarationElementType extends JSStubElementType<JSNamespaceDeclarationStub, JSNamespaceDeclaration> {
  public JSNamespaceDeclarationElementType() {
    // Debug name passed to the base element type.
    super("NAMESPACE_DECLARATION");
  }

  /**
   * Builds the stub from an existing PSI element during indexing-style stub creation.
   */
  @NotNull
  public JSNamespaceDeclarationStub createStub(@NotNull final JSNamespaceDeclaration psi, final StubElement parentStub) {
    return new JSNamespaceDeclarationStubImpl(psi, parentStub, this);
  }

  public PsiElement construct(final ASTNode node) {
    return new JSNamespaceDeclarationImpl(node);
  }

  /**
   * Reads the stub back from serialized data instead of from PSI.
   */
  @NotNull
  public JSNamespaceDeclarationStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    return new JSNamespaceDeclarationStubImpl(dataStream, parentStub, this);
  }
}
