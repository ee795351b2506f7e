/*
 * Element type for ES6 class field statements, built on the variable-statement element type. It
 * overrides PSI creation with ES6FieldStatementImpl and stub creation with
 * ES6FieldStatementStubImpl. Creating a stub from PSI and deserializing one from a stream both go
 * through that stub class.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.impl.ES6FieldStatementImpl;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.stubs.JSVarStatementStub;
import com.intellij.lang.javascript.psi.stubs.impl.ES6FieldStatementStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class ES6FieldStatementElementType extends JSVarStatementElementType {

  /**
   * Kept as a protected constant so subclasses in this package can refer to the same type name.
   */
  protected final static String ELEMENT_TYPE_NAME = "FIELD_STATEMENT";

  public ES6FieldStatementElementType() {
    super(ELEMENT_TYPE_NAME);
  }

  @Override
  public PsiElement construct(ASTNode node) {
    return new ES6FieldStatementImpl(node);
  }
  
  @NotNull
  @Override
  public JSVarStatementStub createStub(@NotNull JSVarStatement psi, StubElement parentStub) {
    // The return type stays JSVarStatementStub, so callers treat field statements like other
    // variable statements.
    return new ES6FieldStatementStubImpl(psi, parentStub, this);
  }

  @NotNull
  @Override
  public JSVarStatementStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new ES6FieldStatementStubImpl(dataStream, parentStub, this);
  }
}
