/*
 * Builds the stub of a call from the parsed call. It records four booleans in the shared flags
 * and, when the call has indexing data that is not empty, keeps a stored indexing-data structure.
 * The reading constructor and serialize both test HAS_INDEXING_DATA_FLAG, so the structure is
 * written and read under the same condition and the byte layout stays in step. Indexing is handed
 * to JSElementIndexingDataStructureImpl.index, and the getters answer from the flags alone.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.impl.JSCallExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.JSCallExpressionStub;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingDataStructure;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stub of a call that matters to the indexes: a require or define call, or a call that provides
 * implicit elements. Whether the callee is kept as a stub is recorded too, so the callee can be
 * reached without the tree.
 */
public class JSCallExpressionStubImpl extends JSStubBase<JSCallExpression> implements JSCallExpressionStub {
  private static final BooleanStructureElement IS_REQUIRE_CALL_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement IS_DEFINE_CALL_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement KEEPS_METHOD_EXPRESSION_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_INDEXING_DATA_FLAG = JSPossiblyStoredStubImpl.HAS_INDEXING_DATA_FLAG;
  protected static final FlagsStructure FLAGS_STRUCTURE =
    new FlagsStructure(IS_REQUIRE_CALL_FLAG, IS_DEFINE_CALL_FLAG, KEEPS_METHOD_EXPRESSION_FLAG, HAS_INDEXING_DATA_FLAG);

  /**
   * Null when the call had no indexing data or only empty data; HAS_INDEXING_DATA_FLAG mirrors
   * whether this is set.
   */
  @Nullable private final JSElementIndexingDataStructure myIndexingData;

  public JSCallExpressionStubImpl(final JSCallExpression psi, final StubElement parent) {
    super(psi, parent, JSStubElementTypes.CALL_EXPRESSION);
    final JSElementIndexingData data = psi.getIndexingData();
    // Empty data is dropped, so a call whose data holds nothing stores only a false flag and no
    // structure.
    myIndexingData = data == null || data.isEmpty() ? null : data.toStructure();
    writeFlag(IS_REQUIRE_CALL_FLAG, psi.isRequireCall());
    writeFlag(IS_DEFINE_CALL_FLAG, psi.isDefineCall());
    final JSExpression methodExpression = psi.getMethodExpression();
    // True only when a callee exists and its node creates a stub of its own; a call with no callee
    // records false.
    writeFlag(KEEPS_METHOD_EXPRESSION_FLAG, methodExpression != null && JSStubIndexingUtils.createsStub(methodExpression.getNode()));
    // Written after myIndexingData is assigned, because the flag reflects that field.
    writeFlag(HAS_INDEXING_DATA_FLAG, myIndexingData != null);
  }

  public JSCallExpressionStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    super(dataStream, parent, JSStubElementTypes.CALL_EXPRESSION);
    // The flags are already usable once the base constructor has run, so this test can decide
    // whether a structure follows in the stream.
    myIndexingData = readFlag(HAS_INDEXING_DATA_FLAG) ? JSElementIndexingDataStructureImpl.deserialize(dataStream) : null;
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    // Uses the same flag test as the reading constructor, so the writer and the reader agree on
    // whether a structure follows the base data.
    if (readFlag(HAS_INDEXING_DATA_FLAG)) JSElementIndexingDataStructureImpl.serialize(myIndexingData, dataStream);
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    // Hands the base class the flag layout this stub uses.
    return FLAGS_STRUCTURE;
  }

  @Override
  public JSCallExpression createPsi() {
    return new JSCallExpressionImpl(this);
  }

  @Override
  public void index(final IndexSink sink) {
    // The shared indexer fetches the structure through getIndexingDataStructure and indexes
    // nothing when it is null.
    JSElementIndexingDataStructureImpl.index(this, sink);
  }

  @Override
  @Nullable
  public JSElementIndexingDataStructure getIndexingDataStructure() {
    return myIndexingData;
  }

  @Override
  public boolean isRequireCall() {
    // Answered from the stored flag, so no tree is needed.
    return readFlag(IS_REQUIRE_CALL_FLAG);
  }

  @Override
  public boolean isDefineCall() {
    return readFlag(IS_DEFINE_CALL_FLAG);
  }

  @Override
  public boolean keepsMethodExpression() {
    return readFlag(KEEPS_METHOD_EXPRESSION_FLAG);
  }
}
