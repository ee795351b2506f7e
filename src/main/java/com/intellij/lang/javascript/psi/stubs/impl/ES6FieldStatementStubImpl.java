/*
 * Stub for ES6 class field statements. It inherits all stored data and serialization from
 * JSVarStatementStubImpl and only decides which PSI is rebuilt from it.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.impl.ES6FieldStatementImpl;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class ES6FieldStatementStubImpl extends JSVarStatementStubImpl {
  public ES6FieldStatementStubImpl(JSVarStatement clazz, StubElement parent, @NotNull final IStubElementType elementType) {
    super(clazz, parent, elementType);
  }

  public ES6FieldStatementStubImpl(final StubInputStream dataStream, final StubElement parentStub, @NotNull final IStubElementType elementType) throws IOException {
    super(dataStream, parentStub, elementType);
  }

  /**
   * Always yields an ES6FieldStatementImpl typed FIELD_STATEMENT, whatever element type was passed
   * to either constructor.
   */
  public JSVarStatement createPsi() {
    return new ES6FieldStatementImpl(this, ES6ElementTypes.FIELD_STATEMENT);
  }
}
