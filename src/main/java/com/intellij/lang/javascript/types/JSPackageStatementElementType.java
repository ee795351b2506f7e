/*
 * Element type for package statements that links parser nodes, PSI elements and stubs. construct
 * wraps a parsed node in JSPackageStatementImpl, createStub builds a stub from that PSI element,
 * and deserialize recreates it from a stub stream. Both stub paths pass this element type and the
 * parent stub to the stub constructor.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSPackageStatementImpl;
import com.intellij.lang.javascript.psi.stubs.JSPackageStatementStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSPackageStatementStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class JSPackageStatementElementType extends JSStubElementType<JSPackageStatementStub, JSPackageStatement> {
  public JSPackageStatementElementType() {
    // Debug name passed to the base element type.
    super("PACKAGE_STATEMENT");
  }

  /**
   * Builds the stub from a live PSI package statement.
   */
  @NotNull
  public JSPackageStatementStub createStub(@NotNull final JSPackageStatement psi, final StubElement parentStub) {
    return new JSPackageStatementStubImpl(psi, parentStub, this);
  }

  public PsiElement construct(final ASTNode node) {
    return new JSPackageStatementImpl(node);
  }

  /**
   * Reads the stub back from serialized stub data rather than from PSI.
   */
  @NotNull
  public JSPackageStatementStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    return new JSPackageStatementStubImpl(dataStream, parentStub, this);
  }
}
