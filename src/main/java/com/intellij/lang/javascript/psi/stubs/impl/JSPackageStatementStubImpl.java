/*
 * A stub for a package statement. It adds no fields beyond the qualified-object data of the base
 * class, so both constructors only delegate, and serialization is entirely the base's. createPsi
 * builds a package statement element backed by this stub.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSPackageStatementImpl;
import com.intellij.lang.javascript.psi.stubs.JSPackageStatementStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of an ActionScript package statement; its name is the namespace of what it declares.
 */
public class JSPackageStatementStubImpl extends JSQualifiedObjectStubBase<JSPackageStatement> implements JSPackageStatementStub {
  public JSPackageStatementStubImpl(final JSPackageStatement psi, final StubElement parent,
                                    @NotNull final JSStubElementType<?, JSPackageStatement> elementType) {
    // The writing constructor takes a JavaScript stub element type, while the reading one accepts
    // any stub element type.
    super(psi, parent, elementType);
  }

  public JSPackageStatementStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    // Nothing more is read, because nothing beyond the base data is written.
    super(dataStream, parent, elementType);
  }

  @Override
  public JSPackageStatement createPsi() {
    // The PSI element is backed by this stub, so its name comes from the stored base data.
    return new JSPackageStatementImpl(this);
  }

  /**
   * A package is not a symbol; only what it declares is.
   */
  @Override
  public void index(final IndexSink sink) {
  }
}
