/*
 * Property signature stubs that keep, on top of the qualified-object data of the base, an optional
 * mark and the declared type serialized to a string. Both booleans live in the base's flags
 * through FLAGS_STRUCTURE. HAS_TYPE_FLAG decides whether the type string follows the base data in
 * the stream, so writing and reading must test the same flag in the same order.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptPropertySignatureImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptPropertySignatureStub;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stub of a property signature of an interface or object type: the qualified-object data, the
 * optional mark and the serialized declared type.
 */
public class TypeScriptPropertySignatureStubImpl extends JSQualifiedObjectStubBase<TypeScriptPropertySignature>
  implements TypeScriptPropertySignatureStub {
  /**
   * Set from psi.isOptional() and read back by isOptional.
   */
  private static final BooleanStructureElement IS_OPTIONAL_FLAG = new BooleanStructureElement();
  /**
   * Set when a type string exists, and tested before the string is written or read.
   */
  private static final BooleanStructureElement HAS_TYPE_FLAG = new BooleanStructureElement();
  /**
   * Combines the base flags structure with the two flags here. getFlagsStructure returns it, so
   * the base's readFlag and writeFlag work on this combined layout.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE =
    new FlagsStructure(JSQualifiedObjectStubBase.FLAGS_STRUCTURE, IS_OPTIONAL_FLAG, HAS_TYPE_FLAG);

  /**
   * Null when the signature has no declared type, and in that case it is also absent from the
   * stream.
   */
  @Nullable private final StringRef myTypeString;

  public TypeScriptPropertySignatureStubImpl(final TypeScriptPropertySignature psi, final StubElement parent) {
    super(psi, parent, TypeScriptElementTypes.PROPERTY_SIGNATURE);
    // Without a type annotation this is null, and the serialized string passed on below is null
    // too.
    final TypeScriptType typeDeclaration = psi.getTypeDeclaration();
    // The declared type is kept as text produced by JSTypeUtils.serializeType, so the stub holds
    // no PSI for the type.
    myTypeString = StringRef.fromString(typeDeclaration != null ? JSTypeUtils.serializeType(typeDeclaration.getJSType()) : null);
    writeFlag(IS_OPTIONAL_FLAG, psi.isOptional());
    // The flag mirrors whether a type string was made. The stream constructor and serialize rely
    // on it to read or write the string, or to skip it.
    writeFlag(HAS_TYPE_FLAG, myTypeString != null);
  }

  public TypeScriptPropertySignatureStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    super(dataStream, parent, TypeScriptElementTypes.PROPERTY_SIGNATURE);
    // The base constructor runs first, so the flag can be tested here. When it is clear, nothing
    // more is read and the type string stays null.
    myTypeString = readFlag(HAS_TYPE_FLAG) ? dataStream.readName() : null;
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    // Writes the string only when the flag is set, mirroring the stream constructor; writing it
    // unconditionally would shift every later read.
    if (readFlag(HAS_TYPE_FLAG)) writeString(myTypeString, dataStream);
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }

  @Override
  public TypeScriptPropertySignature createPsi() {
    return new TypeScriptPropertySignatureImpl(this);
  }

  /**
   * A property signature is a member of a type, not a symbol.
   */
  @Override
  public void index(final IndexSink sink) {
  }

  @Override
  public boolean isOptional() {
    // Comes from the flags rather than from a field of its own.
    return readFlag(IS_OPTIONAL_FLAG);
  }

  @Override
  @Nullable
  public String getTypeString() {
    // Null when no declared type was stored.
    return StringRef.toString(myTypeString);
  }

  /**
   * A declared type is always strict.
   */
  @Override
  public boolean isTypeStrict() {
    return true;
  }
}
