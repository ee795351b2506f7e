/*
 * Stub for a destructuring function parameter that adds optional, rest and has-serialized-type
 * flags to the inherited initializer flag, and may carry the parameter's JSType as a serialized
 * string. The type is stored only when the parameter has a JSType but neither a type element nor a
 * target. The flag records that choice, so the stream constructor knows whether a name follows the
 * base data. serialize and the stream constructor must write and read that name in the same place,
 * right after the base data.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSDestructuringParameter;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.impl.JSDestructuringParameterImpl;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDestructuringParameterStubImpl extends JSDestructuringElementStubImpl<JSDestructuringParameter> {

  private final static BooleanStructureElement IS_OPTIONAL_FLAG = new BooleanStructureElement();
  private final static BooleanStructureElement IS_REST_FLAG = new BooleanStructureElement();
  private final static BooleanStructureElement HAS_SERIALIZED_TYPE_FLAG = new BooleanStructureElement();

  /**
   * The parent's initializer flag comes first, then the three flags added here; getFlagsStructure
   * returns this combined layout in place of the parent's.
   */
  @SuppressWarnings("ConstantConditions")
  protected final static FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(
    JSDestructuringElementStubImpl.FLAGS_STRUCTURE,
    IS_OPTIONAL_FLAG,
    IS_REST_FLAG,
    HAS_SERIALIZED_TYPE_FLAG
  );

  /**
   * Null when no type was stored; otherwise holds the string from JSTypeUtils.serializeType.
   */
  private final @Nullable
  StringRef mySerializedType;

  public JSDestructuringParameterStubImpl(JSDestructuringParameter psiElement, StubElement parent) {
    super(psiElement, parent, JSStubElementTypes.DESTRUCTURING_PARAMETER);
    writeFlag(IS_OPTIONAL_FLAG, psiElement.isOptional());
    writeFlag(IS_REST_FLAG, psiElement.isRest());

    JSType jsType = psiElement.getJSType();
    // Example: a parameter with a type element gets false here even if getJSType is non-null, so
    // nothing extra is written; one with no type element, no target and a non-null JSType gets
    // true.
    final boolean needSerializeType = jsType != null && psiElement.getTypeElement() == null && psiElement.getTarget() == null;
    writeFlag(
      HAS_SERIALIZED_TYPE_FLAG,
      needSerializeType
    );

    mySerializedType = needSerializeType
                       ? StringRef.fromString(JSTypeUtils.serializeType(jsType))
                       : null;
  }

  public JSDestructuringParameterStubImpl(StubInputStream dataStream, StubElement parentStub) throws IOException {
    super(dataStream, parentStub, JSStubElementTypes.DESTRUCTURING_PARAMETER);
    // Relies on the base constructor having already restored the flags, so this read sees what the
    // PSI constructor wrote.
    mySerializedType = readFlag(HAS_SERIALIZED_TYPE_FLAG) ? dataStream.readName() : null;
  }

  @Override
  public void serialize(@NotNull StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    // Non-null exactly when the flag is true, so a name is written only when the reading
    // constructor will expect one.
    if (mySerializedType != null) {
      dataStream.writeName(StringRef.toString(mySerializedType));
    }
  }

  @Override
  public JSDestructuringParameter createPsi() {
    return new JSDestructuringParameterImpl(this);
  }

  @Override
  protected @NotNull FlagsStructure getFlagsStructure() {
    FlagsStructure flagsStructure = FLAGS_STRUCTURE;
    if (flagsStructure == null) {
      reportNull(0);
    }
    return flagsStructure;
  }

  public boolean isOptional() {
    return readFlag(IS_OPTIONAL_FLAG);
  }

  @Nullable
  public String getSerializedType() {
    return StringRef.toString(mySerializedType);
  }

  public boolean isRest() {
    return readFlag(IS_REST_FLAG);
  }

  private static void reportNull(int index) {
    Object[] objects = new Object[2];
    objects[0] = "com/intellij/lang/javascript/psi/stubs/impl/JSDestructuringParameterStubImpl";
    objects[1] = "getFlagsStructure";
    throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", objects));
  }
}
