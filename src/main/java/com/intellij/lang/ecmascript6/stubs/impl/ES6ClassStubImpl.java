/*
 * Stores an ES6 class in the stub tree with optional indexing data supplied by the PSI, and
 * indexes the class by name. The PSI constructor decides once whether indexing data exists and
 * records that in a flag. Both serialize and the stream constructor test that same flag, so the
 * extra block is written and read together and the stream stays aligned. index then hands the stub
 * to the base indexes, the local class index and the indexing data index.
 */
package com.intellij.lang.ecmascript6.stubs.impl;

import com.intellij.lang.ecmascript6.psi.ES6Class;
import com.intellij.lang.ecmascript6.psi.impl.ES6ClassImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ClassStub;
import com.intellij.lang.ecmascript6.types.ES6ClassElementType;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSImplicitElementProvider;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingDataStructure;
import com.intellij.lang.javascript.psi.stubs.impl.JSElementIndexingDataStructureImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSPossiblyStoredStubImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSQualifiedObjectStubBase;
import com.intellij.lang.javascript.psi.stubs.impl.JSStubIndexingUtils;
import com.intellij.lang.javascript.psi.stubs.impl.StubTreeUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stub of an ES6 class declaration.
 */
public class ES6ClassStubImpl extends JSQualifiedObjectStubBase<ES6Class> implements ES6ClassStub {
  /**
   * This flag is the same object as the one in JSPossiblyStoredStubImpl, so the bit has the same
   * meaning in both classes.
   */
  private static final BooleanStructureElement HAS_INDEXING_DATA_FLAG = JSPossiblyStoredStubImpl.HAS_INDEXING_DATA_FLAG;
  /**
   * Appends the flag after the flags of JSQualifiedObjectStubBase. getFlagsStructure returns this
   * combined structure, so writeFlag and readFlag find the new bit next to the inherited ones.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(JSQualifiedObjectStubBase.FLAGS_STRUCTURE, HAS_INDEXING_DATA_FLAG);

  /**
   * Null when the class has no indexing data. It is never an empty structure, because empty data
   * is turned into null at construction.
   */
  @Nullable private final JSElementIndexingDataStructure myIndexingData;

  public ES6ClassStubImpl(final ES6Class psi, final StubElement parent, @NotNull final JSStubElementType<?, ES6Class> elementType) {
    super(psi, parent, elementType);
    // A class provides implicit elements through its decorators.
    final JSElementIndexingData data = psi instanceof JSImplicitElementProvider ? ((JSImplicitElementProvider)psi).getIndexingData() : null;
    // Example: a class whose indexing data reports isEmpty stores null here and writes the flag as
    // false, so serialize adds no bytes for it.
    myIndexingData = data == null || data.isEmpty() ? null : data.toStructure();
    writeFlag(HAS_INDEXING_DATA_FLAG, myIndexingData != null);
  }

  public ES6ClassStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
    myIndexingData = readFlag(HAS_INDEXING_DATA_FLAG) ? JSElementIndexingDataStructureImpl.deserialize(dataStream) : null;
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    // Must mirror the stream constructor. The block is written after everything super writes, and
    // only under the same flag that makes the reader deserialize it.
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
  public ES6Class createPsi() {
    return new ES6ClassImpl(this, (ES6ClassElementType)getStubType());
  }

  @Override
  public void index(final IndexSink sink) {
    super.index(sink);
    JSStubIndexingUtils.indexLocalClass(this, sink);
    JSElementIndexingDataStructureImpl.index(this, sink);
  }

  @Override
  protected boolean doIndexQualifiedName() {
    return TypeScriptPsiUtil.isTopLevelContainerMember(this);
  }

  @Override
  protected boolean doIndexForGlobalQualifiedNameIndex() {
    return StubTreeUtil.isFromGlobalNamespace(this);
  }
}
