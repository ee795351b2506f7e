/*
 * Builds and persists the stub for a JavaScript property, keeping its optional indexing data,
 * initializer reference and serialized type. The PSI-based constructor captures these values and
 * records which are present in boolean flags added to the parent flag structure. serialize writes
 * only the values whose flags are set, and the stream constructor reads them back in the same
 * order. Getters return the stored strings and the strictness flag, and createPsi wraps this stub
 * in a new PSI element.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.impl.JSPropertyImpl;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingDataStructure;
import com.intellij.lang.javascript.psi.stubs.JSPropertyStub;
import com.intellij.lang.javascript.types.JSPropertyElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSPropertyStubImpl extends JSQualifiedObjectStubBase<JSProperty> implements JSPropertyStub {
  private static final BooleanStructureElement TYPE_STRICT = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_TYPE_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_INITIALIZER_REFERENCE_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_INDEXING_DATA_FLAG = JSPossiblyStoredStubImpl.HAS_INDEXING_DATA_FLAG;

  /**
   * Extends the parent's flag layout, so these four flags are stored next to the inherited ones;
   * getFlagsStructure must return this layout for the flags to be read and written correctly.
   */
  protected static final @NotNull FlagsStructure FLAGS_STRUCTURE =
    new FlagsStructure(
      JSQualifiedObjectStubBase.FLAGS_STRUCTURE,
      TYPE_STRICT,
      HAS_TYPE_FLAG,
      HAS_INITIALIZER_REFERENCE_FLAG,
      HAS_INDEXING_DATA_FLAG
    );

  private final @Nullable JSElementIndexingDataStructure myIndexingData;

  private final @Nullable StringRef myInitializerReference;
  private final @Nullable StringRef myTypeString;

  public JSPropertyStubImpl(final JSProperty psi,
                            final StubElement parent,
                            final JSPropertyElementType elementType) {
    super(psi, parent, elementType);
    JSElementIndexingData indexingData = psi.getIndexingData();
    // Empty indexing data is stored as null, which clears HAS_INDEXING_DATA_FLAG and leaves it out
    // of the stream.
    myIndexingData = indexingData == null || indexingData.isEmpty() ? null : indexingData.toStructure();
    myInitializerReference = StringRef.fromString(psi.getInitializerReference());
    JSType type = psi.getJSType();
    myTypeString = StringRef.fromString(JSTypeUtils.serializeType(type));
    writeFlag(HAS_TYPE_FLAG, type != null);
    // Strictness is only recorded when a type exists, so a missing type always reads back as not
    // strict.
    writeFlag(TYPE_STRICT, type != null && type.getSource().isStrict());
    // The flag tests the stored StringRef, so whether anything is written for the initializer
    // depends on what fromString returned.
    writeFlag(HAS_INITIALIZER_REFERENCE_FLAG, myInitializerReference != null);
    writeFlag(HAS_INDEXING_DATA_FLAG, myIndexingData != null);
  }

  public JSPropertyStubImpl(final StubInputStream stream, final StubElement parent, final JSPropertyElementType elementType) throws IOException {
    super(stream, parent, elementType);
    // Reads must follow serialize's order: indexing data, then initializer reference, then type
    // string; a flag that is clear means that value is absent and nothing is read for it.
    myIndexingData = readFlag(HAS_INDEXING_DATA_FLAG) ? JSElementIndexingDataStructureImpl.deserialize(stream) : null;
    myInitializerReference = readFlag(HAS_INITIALIZER_REFERENCE_FLAG) ? stream.readName() : null;
    myTypeString = readFlag(HAS_TYPE_FLAG) ? stream.readName() : null;
  }

  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    // Each optional value is written only when its flag is set, matching the reads in the stream
    // constructor.
    if (readFlag(HAS_INDEXING_DATA_FLAG)) JSElementIndexingDataStructureImpl.serialize(myIndexingData, dataStream);
    if (readFlag(HAS_INITIALIZER_REFERENCE_FLAG)) writeString(myInitializerReference,dataStream);
    if (readFlag(HAS_TYPE_FLAG)) writeString(myTypeString, dataStream);
  }

  @Override
  protected @NotNull FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }

  public JSProperty createPsi() {
    return new JSPropertyImpl(this);
  }

  public @Nullable JSElementIndexingDataStructure getIndexingDataStructure() {
    return myIndexingData;
  }

  public void index(final IndexSink sink) {
    super.index(sink);
    // After the parent's indexing, the property's own indexing data, if any, is passed to the
    // sink.
    JSElementIndexingDataStructureImpl.index(this, sink);
  }

  public @Nullable String getInitializerReference() {
    return StringRef.toString(myInitializerReference);
  }

  public @Nullable String getTypeString() {
    return StringRef.toString(myTypeString);
  }

  public boolean isTypeStrict() {
    return readFlag(TYPE_STRICT);
  }

  /**
   * A global symbol is indexed only when the property's namespace is a CommonJS export namespace.
   */
  @Override
  protected boolean doIndexGlobalSymbol() {
    return CommonJSUtil.isExportNamespace(getJSNamespace());
  }

  /**
   * Both export queries always return false for property stubs.
   */
  public boolean isExported() {
    return false;
  }

  public boolean isExportedWithDefault() {
    return false;
  }
}
