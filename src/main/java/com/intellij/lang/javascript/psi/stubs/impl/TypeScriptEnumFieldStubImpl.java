/*
 * Variable stub for enum members that also keeps the member's constant value as a string. At build
 * time the value is turned into its serialized string. That string is written after the data of
 * JSVariableStubBaseImpl and read back in the same position. getConstantValue parses it again on
 * request.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.ecmascript6.EnumTypeConstValue;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptEnumFieldImpl;
import com.intellij.lang.javascript.psi.stubs.JSVariableStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptEnumFieldStub;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stub of a member of an enum; it keeps the constant value of the member in serialized form.
 */
public class TypeScriptEnumFieldStubImpl extends JSVariableStubBaseImpl<JSVariable> implements TypeScriptEnumFieldStub {
  /**
   * The constant value as written by getSerializedString; it may be null.
   */
  @Nullable private final StringRef myConstantValue;

  /**
   * Requires the enum field implementation rather than any variable, because the constant value is
   * read from that class.
   */
  public TypeScriptEnumFieldStubImpl(final TypeScriptEnumFieldImpl psi, final StubElement parent,
                                     @NotNull final JSStubElementType<?, JSVariable> elementType) {
    super(psi, parent, elementType);
    // Stores the string form so the value can be written to and read from the stream.
    myConstantValue = StringRef.fromString(psi.getConstantValue().getSerializedString());
  }

  public TypeScriptEnumFieldStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
    // Must follow the base read, which consumes the variable stub's own fields first.
    myConstantValue = dataStream.readName();
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    // Written after the base fields, so that the read order in the stream constructor matches.
    writeString(myConstantValue, dataStream);
  }

  @Override
  @SuppressWarnings("unchecked")
  public JSVariable createPsi() {
    // Unchecked cast: the element type is assumed to be one that produces variable stubs of
    // JSVariable.
    return new TypeScriptEnumFieldImpl(this, (JSStubElementType<JSVariableStub<JSVariable>, JSVariable>)getStubType());
  }

  @Override
  @NotNull
  public EnumConstantValue getConstantValue() {
    // Parses the stored string on every call with an empty TypeScript type source; nothing is
    // cached.
    return EnumTypeConstValue.deserialize(JSTypeSource.EMPTY_TS, StringRef.toString(myConstantValue));
  }
}
