/*
 * Stub for an import-equals declaration that keeps only the qualified-object data of its base,
 * with the element type fixed to IMPORT_STATEMENT in both constructors. It has no index override,
 * so the base decides how it is indexed.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptImportStatementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptImportStatementStub;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

/**
 * Stub of an import-equals declaration ("import a = require(...)" or "import a = b.c").
 */
public class TypeScriptImportStatementStubImpl extends JSQualifiedObjectStubBase<TypeScriptImportStatement> implements TypeScriptImportStatementStub {
  public TypeScriptImportStatementStubImpl(final TypeScriptImportStatement psi, final StubElement parent) {
    super(psi, parent, TypeScriptElementTypes.IMPORT_STATEMENT);
  }

  /**
   * Reads through the base with the same element type the PSI constructor uses, so written and
   * read stubs match.
   */
  public TypeScriptImportStatementStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    super(dataStream, parent, TypeScriptElementTypes.IMPORT_STATEMENT);
  }

  @Override
  public TypeScriptImportStatement createPsi() {
    // Only the stub is handed to the element.
    return new TypeScriptImportStatementImpl(this);
  }
}
