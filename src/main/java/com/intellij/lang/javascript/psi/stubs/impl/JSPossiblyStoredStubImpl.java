/*
 * Base stub for elements that may carry indexing data. At build time it takes the element's
 * indexing data, keeps it only if it is non-empty, and records whether it kept it in a boolean
 * flag. serialize and the stream constructor then write or read that data after the flags word
 * only when the flag is set, so both sides must test the same flag in the same position.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSImplicitElementProvider;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingDataStructure;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElementProviderStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stub of an element that is kept in the stub tree mostly for the indexing data it provides
 * (implicit elements, typedefs, base types). The data is written only when there is some.
 */
public abstract class JSPossiblyStoredStubImpl<T extends JSImplicitElementProvider> extends JSStubBase<T>
  implements JSImplicitElementProviderStub<T> {
  /**
   * Public so other code can read whether a stub holds indexing data.
   */
  public static final BooleanStructureElement HAS_INDEXING_DATA_FLAG = new BooleanStructureElement();
  /**
   * Protected so a subclass can build its own structure on this one, and this flag keeps its bit.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(HAS_INDEXING_DATA_FLAG);

  /**
   * Null when the element had no indexing data or empty data; otherwise the data in its structure
   * form.
   */
  private final @Nullable JSElementIndexingDataStructure myIndexingData;

  protected JSPossiblyStoredStubImpl(final T psi, final StubElement parent, @NotNull final IStubElementType elementType) {
    super(psi, parent, elementType);
    final JSElementIndexingData data = psi.getIndexingData();
    // Empty data is not stored, so the flag alone says whether anything follows in the stream.
    myIndexingData = data == null || data.isEmpty() ? null : data.toStructure();
    // Starts from a zero flags word, since the psi constructor of JSStubBase reads no flags.
    writeFlag(HAS_INDEXING_DATA_FLAG, myIndexingData != null);
  }

  protected JSPossiblyStoredStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
    // JSStubBase has already read the flags word, so the flag can be tested here; when it is false
    // nothing more is read, leaving the stream at the next field.
    myIndexingData = readFlag(HAS_INDEXING_DATA_FLAG) ? JSElementIndexingDataStructureImpl.deserialize(dataStream) : null;
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    // The flag and the field are set together in both constructors, so a set flag means the data
    // is non-null.
    if (readFlag(HAS_INDEXING_DATA_FLAG)) JSElementIndexingDataStructureImpl.serialize(myIndexingData, dataStream);
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }

  @Override
  @Nullable
  public JSElementIndexingDataStructure getIndexingDataStructure() {
    return myIndexingData;
  }

  @Override
  public void index(final IndexSink sink) {
    // Hands this stub to JSElementIndexingDataStructureImpl to put the stored data into the index
    // sink.
    JSElementIndexingDataStructureImpl.index(this, sink);
  }
}
