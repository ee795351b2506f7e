/*
 * Keeps the module reference text of a from clause in the stub, so it can be read without the PSI.
 * The text is copied from getReferenceText at creation. serialize writes it after the base data,
 * the stream constructor reads it back at the same point, and getReferenceText returns it as a
 * String. Nothing is indexed.
 */
package com.intellij.lang.ecmascript6.stubs.impl;

import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.impl.ES6FromClauseImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6FromClauseStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSStubBase;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Stub of the from clause of an import or export; it keeps the module text without quotes.
 */
public class ES6FromClauseStubImpl extends JSStubBase<ES6FromClause> implements ES6FromClauseStub {
  /**
   * Nullable, and getReferenceText returns null when it is.
   */
  @Nullable private final StringRef myReferenceText;

  public ES6FromClauseStubImpl(final ES6FromClause psi, final StubElement parent) {
    super(psi, parent, ES6StubElementTypes.FROM_CLAUSE);
    myReferenceText = StringRef.fromString(psi.getReferenceText());
  }

  public ES6FromClauseStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    super(dataStream, parent, ES6StubElementTypes.FROM_CLAUSE);
    // The order must match serialize: base data first, then this single name.
    myReferenceText = dataStream.readName();
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    writeString(myReferenceText, dataStream);
  }

  @Override
  public ES6FromClause createPsi() {
    return new ES6FromClauseImpl(this);
  }

  /**
   * Empty, so the from clause contributes no index entries.
   */
  @Override
  public void index(final IndexSink sink) {
  }

  @Override
  @Nullable
  public String getReferenceText() {
    return StringRef.toString(myReferenceText);
  }
}
