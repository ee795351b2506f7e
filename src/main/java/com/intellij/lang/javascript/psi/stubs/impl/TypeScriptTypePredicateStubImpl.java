/*
 * Type predicate stubs that store the name of the guarded parameter beyond the base data. The name
 * is taken from psi, written after the base data by serialize, read back at the same position by
 * the stream constructor, and handed out as a plain string.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypePredicate;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTypePredicateImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypePredicateStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stub of a type predicate such as "x is T"; it keeps the name of the guarded parameter.
 */
public class TypeScriptTypePredicateStubImpl extends JSStubBase<TypeScriptTypePredicate> implements TypeScriptTypePredicateStub {
  /**
   * Kept as a StringRef, the form that readName returns and writeString takes.
   */
  @Nullable private final StringRef myParameterName;

  public TypeScriptTypePredicateStubImpl(final TypeScriptTypePredicate psi, final StubElement parent, @NotNull final IStubElementType elementType) {
    super(psi, parent, elementType);
    // Taken from psi.getParameterName() when the stub is built.
    myParameterName = StringRef.fromString(psi.getParameterName());
  }

  public TypeScriptTypePredicateStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
    // Read right after the base data, the position where serialize writes it.
    myParameterName = dataStream.readName();
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    // Must stay after super.serialize so the order matches the stream constructor.
    writeString(myParameterName, dataStream);
  }

  @Override
  public TypeScriptTypePredicate createPsi() {
    return new TypeScriptTypePredicateImpl(this, getStubType());
  }

  /**
   * Empty, so a predicate adds no keys to the index sink.
   */
  @Override
  public void index(final IndexSink sink) {
  }

  @Override
  @Nullable
  public String getParameterName() {
    // Converts back to a String, and gives null when no name was stored.
    return StringRef.toString(myParameterName);
  }
}
