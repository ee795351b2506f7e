/*
 * Stub for an ES6 decorator that stores the decorator's name and, when there is any, its indexing
 * data, so the decorator can be indexed and rebuilt without parsing. One constructor captures both
 * from a PSI decorator and the other reads them back from a stub stream. serialize writes the base
 * data, then the name, then the optional indexing data. One flag bit records whether indexing data
 * is present, and both reading and writing branch on it, so the flag and the payload must stay in
 * step.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.stubs.ES6DecoratorStub;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingDataStructure;
import com.intellij.lang.typescript.psi.impl.ES6DecoratorImpl;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6DecoratorStubImpl extends JSStubBase<ES6Decorator> implements ES6DecoratorStub {
  /**
   * Null when the decorator had no indexing data or only empty data, so nothing is written for it.
   */
  @Nullable private final JSElementIndexingDataStructure myIndexingData;
  @Nullable private final StringRef myDecoratorName;

  private static final BooleanStructureElement HAS_INDEXING_DATA_FLAG = JSPossiblyStoredStubImpl.HAS_INDEXING_DATA_FLAG;
  /**
   * Combines the flags of JSNamedObjectStubBase with the indexing-data flag, and is the structure
   * returned by getFlagsStructure.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(JSNamedObjectStubBase.FLAGS_STRUCTURE,
                                                                             HAS_INDEXING_DATA_FLAG);

  public ES6DecoratorStubImpl(ES6Decorator clazz, StubElement parent) {
    super(clazz, parent, JSStubElementTypes.ES6_DECORATOR);

    final JSElementIndexingData data = clazz.getIndexingData();
    // Empty data is treated like null: a decorator with no index entries gets myIndexingData ==
    // null, and the flag below is written false.
    myIndexingData = data == null || data.isEmpty() ? null : data.toStructure();

    myDecoratorName = StringRef.fromString(clazz.getDecoratorName());
    writeFlag(HAS_INDEXING_DATA_FLAG, myIndexingData != null);
  }

  @SuppressWarnings("unchecked")
  public ES6DecoratorStubImpl(final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    super(dataStream, parentStub, JSStubElementTypes.ES6_DECORATOR);
    // Must read in the same order that serialize writes: the name first, then the indexing data
    // only if the flag is set.
    myDecoratorName = dataStream.readName();

    myIndexingData = readFlag(HAS_INDEXING_DATA_FLAG) ? JSElementIndexingDataStructureImpl.deserialize(dataStream) : null;
  }

  @Override
  public ES6Decorator createPsi() {
    return new ES6DecoratorImpl(this);
  }

  @Override
  @Nullable
  public JSElementIndexingDataStructure getIndexingDataStructure() {
    return myIndexingData;
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    writeString(myDecoratorName, dataStream);
    if (readFlag(HAS_INDEXING_DATA_FLAG)) JSElementIndexingDataStructureImpl.serialize(myIndexingData, dataStream);
  }

  @NotNull
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }

  public void index(IndexSink sink) {
    JSElementIndexingDataStructureImpl.index(this, sink);
  }

  @Override
  @Nullable
  public String getDecoratorName() {
    return StringRef.toString(myDecoratorName);
  }
}
