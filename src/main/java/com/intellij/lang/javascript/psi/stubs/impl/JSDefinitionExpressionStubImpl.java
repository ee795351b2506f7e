/*
 * Fills the stub of a definition from the parsed element: a type string (kept only when
 * needSerializeType accepts the type), indexing data, an initializer reference, and six flags
 * added to the qualified-object flags. Three of those flags record whether each optional value is
 * present. serialize writes the present values, and the reading constructor reads them, in one
 * fixed order: type, indexing data, initializer reference. index adds the structure's entries to
 * what the qualified-object base indexes, and the getters answer from the flags and the stored
 * strings.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.impl.JSDefinitionExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.JSDefinitionExpressionStub;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingDataStructure;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stub of the left side of an assignment that defines a symbol, such as "a.b.c = ...". Besides
 * the qualified-object data it keeps the type of the definition, whether it is a declaration, and
 * whether the assigned value has a stub of its own.
 */
public class JSDefinitionExpressionStubImpl extends JSQualifiedObjectStubBase<JSDefinitionExpression> implements JSDefinitionExpressionStub {
  private static final BooleanStructureElement IS_DECLARATION_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement KEEPS_INITIALIZER_STUB_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement TYPE_STRICT_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_TYPE_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_INDEXING_DATA_FLAG = JSPossiblyStoredStubImpl.HAS_INDEXING_DATA_FLAG;
  private static final BooleanStructureElement HAS_INITIALIZER_REFERENCE_FLAG = new BooleanStructureElement();
  /**
   * Built on the qualified-object layout, with this stub's six flags added after it.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE =
    new FlagsStructure(JSQualifiedObjectStubBase.FLAGS_STRUCTURE, IS_DECLARATION_FLAG, KEEPS_INITIALIZER_STUB_FLAG, TYPE_STRICT_FLAG,
                       HAS_TYPE_FLAG, HAS_INDEXING_DATA_FLAG, HAS_INITIALIZER_REFERENCE_FLAG);

  /**
   * Null when no type string was kept; HAS_TYPE_FLAG mirrors this.
   */
  @Nullable private final StringRef myTypeString;
  @Nullable private final JSElementIndexingDataStructure myIndexingData;
  @Nullable private final StringRef myInitializerReference;

  public JSDefinitionExpressionStubImpl(final JSDefinitionExpression psi, final StubElement parent) {
    super(psi, parent, JSStubElementTypes.DEFINITION_EXPRESSION);
    final JSType type = psi.getJSType();
    // A type that needSerializeType rejects is treated as no type at all, so neither its string
    // nor its strictness is kept.
    final JSType typeToSerialize = JSStubIndexingUtils.needSerializeType(type) ? type : null;
    // The string is kept only if serializeType returns one; HAS_TYPE_FLAG below follows that
    // result.
    myTypeString = StringRef.fromString(JSTypeUtils.serializeType(typeToSerialize));
    writeFlag(IS_DECLARATION_FLAG, psi.isDeclaration());
    writeFlag(KEEPS_INITIALIZER_STUB_FLAG, JSStubIndexingUtils.keepsInitializerStub(psi));
    // Strict only when a type was kept and its source is strict; a rejected type counts as not
    // strict.
    writeFlag(TYPE_STRICT_FLAG, typeToSerialize != null && typeToSerialize.getSource().isStrict());
    writeFlag(HAS_TYPE_FLAG, myTypeString != null);
    final JSElementIndexingData data = psi.getIndexingData();
    // As for calls, empty data is stored as absent.
    myIndexingData = data == null || data.isEmpty() ? null : data.toStructure();
    writeFlag(HAS_INDEXING_DATA_FLAG, myIndexingData != null);
    myInitializerReference = StringRef.fromString(psi.getInitializerReference());
    // Each presence flag is written after its field is set, since the flag reflects that field.
    writeFlag(HAS_INITIALIZER_REFERENCE_FLAG, myInitializerReference != null);
  }

  public JSDefinitionExpressionStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    super(dataStream, parent, JSStubElementTypes.DEFINITION_EXPRESSION);
    // The order must match serialize (type, then indexing data, then initializer reference);
    // reading in any other order would misread the stream.
    myTypeString = readFlag(HAS_TYPE_FLAG) ? dataStream.readName() : null;
    myIndexingData = readFlag(HAS_INDEXING_DATA_FLAG) ? JSElementIndexingDataStructureImpl.deserialize(dataStream) : null;
    myInitializerReference = readFlag(HAS_INITIALIZER_REFERENCE_FLAG) ? dataStream.readName() : null;
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    // Each optional value is written only when its flag is set, mirroring the reading constructor.
    if (readFlag(HAS_TYPE_FLAG)) writeString(myTypeString, dataStream);
    if (readFlag(HAS_INDEXING_DATA_FLAG)) JSElementIndexingDataStructureImpl.serialize(myIndexingData, dataStream);
    if (readFlag(HAS_INITIALIZER_REFERENCE_FLAG)) writeString(myInitializerReference, dataStream);
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }

  @Override
  public JSDefinitionExpression createPsi() {
    return new JSDefinitionExpressionImpl(this);
  }

  @Override
  public void index(final IndexSink sink) {
    // The qualified-object base indexes first, then the stored indexing data adds its own entries.
    super.index(sink);
    JSElementIndexingDataStructureImpl.index(this, sink);
  }

  @Override
  @Nullable
  public JSElementIndexingDataStructure getIndexingDataStructure() {
    return myIndexingData;
  }

  @Override
  protected boolean doIndexQualifiedName() {
    // Definitions always take part in qualified-name indexing.
    return true;
  }

  @Override
  public boolean isDeclaration() {
    return readFlag(IS_DECLARATION_FLAG);
  }

  @Override
  public boolean keepsInitializerStub() {
    return readFlag(KEEPS_INITIALIZER_STUB_FLAG);
  }

  @Override
  @Nullable
  public String getTypeString() {
    // Gives null when no type was stored.
    return StringRef.toString(myTypeString);
  }

  @Override
  @Nullable
  public String getInitializerReference() {
    return StringRef.toString(myInitializerReference);
  }

  @Override
  public boolean isTypeStrict() {
    // Also false when no type was stored.
    return readFlag(TYPE_STRICT_FLAG);
  }
}
