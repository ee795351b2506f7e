/*
 * Records what a function tells about itself when the stub is built from the parsed function:
 * twelve flags added to the qualified-object flags, and an optional return-type string. The
 * reading constructor restores only the string, under HAS_RETURN_TYPE_FLAG, because the flags come
 * back through the base. serialize writes the string under the same condition, after the base
 * data. Subclasses provide the element types and createPsi; the getters here answer from the
 * flags.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.stubs.JSFunctionStubBase;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the function stubs: what a function tells about itself without its body being parsed.
 * The serialized return type follows the qualified-object data only when it is present.
 */
public abstract class JSFunctionStubBaseImpl<T extends JSFunction> extends JSQualifiedObjectStubBase<T> implements JSFunctionStubBase<T> {
  private static final BooleanStructureElement IS_GET_PROPERTY_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement IS_SET_PROPERTY_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement IS_CONSTRUCTOR_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement IS_OVERRIDE_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement IS_GENERATOR_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement REFERENCES_ARGUMENTS_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement REFERENCES_THIS_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement CAN_BE_INVOKED_WITHOUT_NEW_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement IS_ANONYMOUS_FUN_CALL_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_EXPLICIT_RETURN_TYPE_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement RETURN_TYPE_STRICT_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_RETURN_TYPE_FLAG = new BooleanStructureElement();

  /**
   * Appended after the qualified-object flags, so those keep their bits.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE =
    new FlagsStructure(JSQualifiedObjectStubBase.FLAGS_STRUCTURE, IS_GET_PROPERTY_FLAG, IS_SET_PROPERTY_FLAG, IS_CONSTRUCTOR_FLAG,
                       IS_OVERRIDE_FLAG, IS_GENERATOR_FLAG, REFERENCES_ARGUMENTS_FLAG, REFERENCES_THIS_FLAG,
                       CAN_BE_INVOKED_WITHOUT_NEW_FLAG, IS_ANONYMOUS_FUN_CALL_FLAG, HAS_EXPLICIT_RETURN_TYPE_FLAG,
                       RETURN_TYPE_STRICT_FLAG, HAS_RETURN_TYPE_FLAG);

  /**
   * Null when the function gave no return-type string; HAS_RETURN_TYPE_FLAG mirrors this.
   */
  @Nullable private final StringRef myReturnTypeString;

  protected JSFunctionStubBaseImpl(final T psi, final StubElement parent, @NotNull final JSStubElementType<?, T> elementType) {
    super(psi, parent, elementType);
    // The computed type is used only to decide strictness; what is stored is the separate string
    // from getReturnTypeString.
    final JSType returnType = psi.getReturnType();
    myReturnTypeString = StringRef.fromString(psi.getReturnTypeString());
    writeFlag(IS_GET_PROPERTY_FLAG, psi.isGetProperty());
    writeFlag(IS_SET_PROPERTY_FLAG, psi.isSetProperty());
    writeFlag(IS_CONSTRUCTOR_FLAG, psi.isConstructor());
    writeFlag(IS_OVERRIDE_FLAG, psi.isOverride());
    writeFlag(IS_GENERATOR_FLAG, psi.isGenerator());
    writeFlag(REFERENCES_ARGUMENTS_FLAG, psi.isReferencesArguments());
    writeFlag(REFERENCES_THIS_FLAG, psi.isReferencesThis());
    writeFlag(CAN_BE_INVOKED_WITHOUT_NEW_FLAG, psi.constructorCanBeInvokedWithoutNew());
    writeFlag(IS_ANONYMOUS_FUN_CALL_FLAG, psi.isAnonymousFunctionCall());
    // Recorded on its own, apart from whether a return-type string exists.
    writeFlag(HAS_EXPLICIT_RETURN_TYPE_FLAG, psi.hasExplicitlyDeclaredReturnType());
    // A type that was not computed counts as not strict.
    writeFlag(RETURN_TYPE_STRICT_FLAG, returnType != null && returnType.getSource().isStrict());
    // Set last, after the field it reflects has been assigned.
    writeFlag(HAS_RETURN_TYPE_FLAG, myReturnTypeString != null);
  }

  protected JSFunctionStubBaseImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
    // The base constructor has already restored the flags, so this test matches the one used when
    // writing.
    myReturnTypeString = readFlag(HAS_RETURN_TYPE_FLAG) ? dataStream.readName() : null;
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    // The string is written only when present, so the reader and the writer agree on whether a
    // name follows the base data.
    if (readFlag(HAS_RETURN_TYPE_FLAG)) writeString(myReturnTypeString, dataStream);
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    // Hands the base this class's layout, which starts with the qualified-object flags.
    return FLAGS_STRUCTURE;
  }

  @Override
  @Nullable
  public String getReturnTypeString() {
    // Gives null when no string was stored.
    return StringRef.toString(myReturnTypeString);
  }

  @Override
  public boolean isReturnTypeStrict() {
    // Also false when no return type was computed at build time.
    return readFlag(RETURN_TYPE_STRICT_FLAG);
  }

  @Override
  public boolean hasExplicitlyDeclaredReturnType() {
    // Can be true while HAS_RETURN_TYPE_FLAG is false, since the two are recorded separately.
    return readFlag(HAS_EXPLICIT_RETURN_TYPE_FLAG);
  }

  @Override
  public boolean isGetProperty() {
    return readFlag(IS_GET_PROPERTY_FLAG);
  }

  @Override
  public boolean isSetProperty() {
    return readFlag(IS_SET_PROPERTY_FLAG);
  }

  @Override
  public boolean isConstructor() {
    return readFlag(IS_CONSTRUCTOR_FLAG);
  }

  @Override
  public boolean isOverride() {
    return readFlag(IS_OVERRIDE_FLAG);
  }

  @Override
  public boolean isGenerator() {
    return readFlag(IS_GENERATOR_FLAG);
  }

  @Override
  public boolean isReferencesArguments() {
    return readFlag(REFERENCES_ARGUMENTS_FLAG);
  }

  @Override
  public boolean isReferencesThis() {
    return readFlag(REFERENCES_THIS_FLAG);
  }

  @Override
  public boolean constructorCanBeInvokedWithoutNew() {
    // Reads the flag filled from the element's constructorCanBeInvokedWithoutNew.
    return readFlag(CAN_BE_INVOKED_WITHOUT_NEW_FLAG);
  }

  @Override
  public boolean isAnonymousFunCall() {
    // Reads the flag filled from the element's isAnonymousFunctionCall.
    return readFlag(IS_ANONYMOUS_FUN_CALL_FLAG);
  }
}
