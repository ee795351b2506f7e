/*
 * A stub for a literal. It keeps the literal's significant value and, only when there is any, the
 * indexing data the literal provides. Whether that data exists is recorded in a flag shared with
 * JSPossiblyStoredStubImpl, and the flag decides whether serialize writes the structure and
 * whether the reading constructor reads it. The stream order is: base data (which carries the
 * flags), then the significant value, then the optional indexing data. index hands the whole stub
 * to JSElementIndexingDataStructureImpl.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.impl.JSLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingDataStructure;
import com.intellij.lang.javascript.psi.stubs.JSLiteralExpressionStub;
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
 * Stub of a literal that matters to the indexes (a module name, a framework key). It keeps the
 * significant value of the literal and the indexing data the literal provides.
 */
public class JSLiteralExpressionStubImpl extends JSStubBase<JSLiteralExpression> implements JSLiteralExpressionStub {
  /**
   * The flag element is reused from JSPossiblyStoredStubImpl rather than created anew.
   */
  private static final BooleanStructureElement HAS_INDEXING_DATA_FLAG = JSPossiblyStoredStubImpl.HAS_INDEXING_DATA_FLAG;
  /**
   * This layout holds just the one flag; getFlagsStructure returns it so the base knows which
   * flags this stub has.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(HAS_INDEXING_DATA_FLAG);

  @Nullable private final StringRef mySignificantValue;
  @Nullable private final JSElementIndexingDataStructure myIndexingData;

  /**
   * The public constructors fix the element type to LITERAL_EXPRESSION; the protected ones let a
   * subclass supply another type.
   */
  public JSLiteralExpressionStubImpl(final JSLiteralExpression psi, final StubElement parent) {
    this(psi, parent, JSStubElementTypes.LITERAL_EXPRESSION);
  }

  protected JSLiteralExpressionStubImpl(final JSLiteralExpression psi, final StubElement parent, @NotNull final IStubElementType elementType) {
    super(psi, parent, elementType);
    mySignificantValue = StringRef.fromString(psi.getSignificantValue());
    final JSElementIndexingData data = psi.getIndexingData();
    // Null or empty indexing data is stored as null, so the flag ends up false and nothing extra
    // is written for it.
    myIndexingData = data == null || data.isEmpty() ? null : data.toStructure();
    // The flag is set from the field just assigned, so the flag and the field always agree for
    // stubs built from PSI.
    writeFlag(HAS_INDEXING_DATA_FLAG, myIndexingData != null);
  }

  public JSLiteralExpressionStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    this(dataStream, parent, JSStubElementTypes.LITERAL_EXPRESSION);
  }

  protected JSLiteralExpressionStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
    mySignificantValue = dataStream.readName();
    // The base constructor has already restored the flags, so readFlag is valid here. This read
    // must come after the significant value, because that is the order serialize writes them.
    myIndexingData = readFlag(HAS_INDEXING_DATA_FLAG) ? JSElementIndexingDataStructureImpl.deserialize(dataStream) : null;
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    writeString(mySignificantValue, dataStream);
    // The write is guarded by the flag, the same test the reading constructor uses, so the writer
    // and the reader stay in step.
    if (readFlag(HAS_INDEXING_DATA_FLAG)) JSElementIndexingDataStructureImpl.serialize(myIndexingData, dataStream);
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }

  @Override
  public JSLiteralExpression createPsi() {
    return new JSLiteralExpressionImpl(this);
  }

  @Override
  public void index(final IndexSink sink) {
    // Entries come only from the indexing data, through the shared helper.
    JSElementIndexingDataStructureImpl.index(this, sink);
  }

  @Override
  @Nullable
  public JSElementIndexingDataStructure getIndexingDataStructure() {
    return myIndexingData;
  }

  @Override
  @Nullable
  public String getSignificantValue() {
    return StringRef.toString(mySignificantValue);
  }
}
