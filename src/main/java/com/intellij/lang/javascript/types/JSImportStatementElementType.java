/*
 * Element type for import statements, turning AST nodes into JSImportStatementImpl PSI and
 * producing JSImportStatementStubImpl stubs either from that PSI or from a stub input stream.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecmal4.JSImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSImportStatementImpl;
import com.intellij.lang.javascript.psi.stubs.JSImportStatementStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSImportStatementStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class JSImportStatementElementType extends JSStubElementType<JSImportStatementStub, JSImportStatement> {

  public JSImportStatementElementType() {
    super("IMPORT_STATEMENT");
  }

  @NotNull
  @Override
  public JSImportStatementStub createStub(@NotNull JSImportStatement psi, StubElement parentStub) {
    // This element type is passed to the stub both here and in deserialize, so stubs built from
    // PSI and stubs read back are constructed with the same type argument.
    return new JSImportStatementStubImpl(psi, parentStub, this);
  }

  @Override
  public PsiElement construct(ASTNode node) {
    return new JSImportStatementImpl(node);
  }

  @NotNull
  @Override
  public JSImportStatementStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new JSImportStatementStubImpl(dataStream, parentStub, this);
  }

}
