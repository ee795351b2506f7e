/*
 * Keeps an import statement's imported text in its stub, so the text is available without
 * reparsing. One constructor takes the text from the PSI element and the other reads it from the
 * stub stream. serialize writes the text after the base data, and the reading constructor reads it
 * in that same order. createPsi builds an import element backed by this stub, and index records
 * nothing.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecmal4.JSImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSImportStatementImpl;
import com.intellij.lang.javascript.psi.stubs.JSImportStatementStub;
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
 * Stub of an ActionScript import statement; it keeps the imported name.
 */
public class JSImportStatementStubImpl extends JSStubBase<JSImportStatement> implements JSImportStatementStub {
  @Nullable private final StringRef myImportText;

  public JSImportStatementStubImpl(final JSImportStatement psi, final StubElement parent, @NotNull final IStubElementType elementType) {
    super(psi, parent, elementType);
    myImportText = StringRef.fromString(psi.getImportText());
  }

  public JSImportStatementStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
    // This read comes after the base constructor's reads, mirroring serialize, which writes the
    // base data before the import text.
    myImportText = dataStream.readName();
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    writeString(myImportText, dataStream);
  }

  @Override
  public JSImportStatement createPsi() {
    return new JSImportStatementImpl(this);
  }

  @Override
  public void index(final IndexSink sink) {
  }

  @Override
  @Nullable
  public String getImportText() {
    // A null reference comes back as null, which is why the getter is nullable.
    return StringRef.toString(myImportText);
  }
}
