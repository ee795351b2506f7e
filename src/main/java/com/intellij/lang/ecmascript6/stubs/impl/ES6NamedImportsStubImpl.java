/*
 * Stub for the braces of an import clause, holding no data beyond what the base keeps. The
 * specifiers inside are separate child stubs. The element type is supplied by the caller instead
 * of being fixed, and createPsi passes the same type, taken from getStubType, to
 * ES6NamedImportsImpl. The PSI therefore has the type the stub was created with.
 */
package com.intellij.lang.ecmascript6.stubs.impl;

import com.intellij.lang.ecmascript6.psi.ES6NamedImports;
import com.intellij.lang.ecmascript6.psi.impl.ES6NamedImportsImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6NamedImportsStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSStubBase;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of the braces of an import clause; the specifiers are its children.
 */
public class ES6NamedImportsStubImpl extends JSStubBase<ES6NamedImports> implements ES6NamedImportsStub {
  public ES6NamedImportsStubImpl(final ES6NamedImports psi, final StubElement parent, @NotNull final IStubElementType elementType) {
    super(psi, parent, elementType);
  }

  public ES6NamedImportsStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
  }

  @Override
  public ES6NamedImports createPsi() {
    return new ES6NamedImportsImpl(this, getStubType());
  }

  /**
   * The braces themselves add no entries to any index.
   */
  @Override
  public void index(final IndexSink sink) {
  }
}
