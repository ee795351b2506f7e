/*
 * Stores a namespace declaration's initial value string on top of the qualified-object data kept
 * by the base class. The string is written after the base data and read back in the same order.
 * createPsi builds a namespace declaration element backed by this stub, and doIndexQualifiedName
 * is overridden to return true.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecmal4.JSNamespaceDeclaration;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSNamespaceDeclarationImpl;
import com.intellij.lang.javascript.psi.stubs.JSNamespaceDeclarationStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stub of an ActionScript namespace declaration; it keeps the URI the namespace is bound to.
 */
public class JSNamespaceDeclarationStubImpl extends JSQualifiedObjectStubBase<JSNamespaceDeclaration> implements JSNamespaceDeclarationStub {
  @Nullable private final StringRef myInitialValueString;

  public JSNamespaceDeclarationStubImpl(final JSNamespaceDeclaration psi, final StubElement parent,
                                        @NotNull final JSStubElementType<?, JSNamespaceDeclaration> elementType) {
    super(psi, parent, elementType);
    // The value is taken from the PSI element's initial value string and may be null.
    myInitialValueString = StringRef.fromString(psi.getInitialValueString());
  }

  public JSNamespaceDeclarationStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
    // This read comes after the base constructor's reads, matching the order in serialize.
    myInitialValueString = dataStream.readName();
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    // The base data goes out first, so the reading constructor can call the base before reading
    // this string.
    writeString(myInitialValueString, dataStream);
  }

  @Override
  public JSNamespaceDeclaration createPsi() {
    return new JSNamespaceDeclarationImpl(this);
  }

  @Override
  protected boolean doIndexQualifiedName() {
    // This override returns true for every namespace declaration.
    return true;
  }

  @Override
  @Nullable
  public String getInitialValueString() {
    // A null reference comes back as null.
    return StringRef.toString(myInitialValueString);
  }
}
