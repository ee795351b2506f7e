/*
 * A stub for a new expression whose only content of its own is the optional indexing data the
 * expression provides. A shared flag records whether that data exists. The constructor built from
 * PSI sets the flag, and both serialize and the reading constructor test it to decide whether the
 * data structure follows the base data. The element type is always NEW_EXPRESSION, and index hands
 * the stub to JSElementIndexingDataStructureImpl.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.impl.JSNewExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingDataStructure;
import com.intellij.lang.javascript.psi.stubs.JSNewExpressionStub;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stub of a new expression that provides implicit elements to a framework.
 */
public class JSNewExpressionStubImpl extends JSStubBase<JSNewExpression> implements JSNewExpressionStub {
  /**
   * This is the same flag element the literal stub uses, taken from JSPossiblyStoredStubImpl.
   */
  private static final BooleanStructureElement HAS_INDEXING_DATA_FLAG = JSPossiblyStoredStubImpl.HAS_INDEXING_DATA_FLAG;
  protected static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(HAS_INDEXING_DATA_FLAG);

  @Nullable private final JSElementIndexingDataStructure myIndexingData;

  public JSNewExpressionStubImpl(final JSNewExpression psi, final StubElement parent) {
    super(psi, parent, JSStubElementTypes.NEW_EXPRESSION);
    final JSElementIndexingData data = psi.getIndexingData();
    // Null or empty data is stored as null, so only real data reaches the stream.
    myIndexingData = data == null || data.isEmpty() ? null : data.toStructure();
    // The flag mirrors the field, so serialize can rely on the flag alone to know whether there is
    // data to write.
    writeFlag(HAS_INDEXING_DATA_FLAG, myIndexingData != null);
  }

  public JSNewExpressionStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    super(dataStream, parent, JSStubElementTypes.NEW_EXPRESSION);
    // The base constructor restores the flags first, so readFlag here sees the value that was
    // written.
    myIndexingData = readFlag(HAS_INDEXING_DATA_FLAG) ? JSElementIndexingDataStructureImpl.deserialize(dataStream) : null;
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    // The data is written only when the flag is set, the same test the reading constructor
    // applies.
    if (readFlag(HAS_INDEXING_DATA_FLAG)) JSElementIndexingDataStructureImpl.serialize(myIndexingData, dataStream);
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    // Returning this layout tells the base class that this stub has the one indexing-data flag.
    return FLAGS_STRUCTURE;
  }

  @Override
  public JSNewExpression createPsi() {
    return new JSNewExpressionImpl(this);
  }

  @Override
  public void index(final IndexSink sink) {
    // Index entries come only from the indexing data, through the shared helper.
    JSElementIndexingDataStructureImpl.index(this, sink);
  }

  @Override
  @Nullable
  public JSElementIndexingDataStructure getIndexingDataStructure() {
    return myIndexingData;
  }
}
