/*
 * Abstract base for variable stubs. It captures a serialized type string, the literal or reference
 * initializer text, and a set of boolean properties packed as flags after the qualified-object
 * flags. The PSI constructor computes all of these, and a second constructor builds them from
 * plain values without PSI. serialize writes the two strings after the superclass data, each only
 * when its presence flag is set. The stream constructor reads them back under the same flags and
 * in the same order, so both sides must change together. Getters either read a flag or unwrap a
 * StringRef.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.stubs.JSVariableStubBase;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSVariableStubBaseImpl<T extends JSVariable>
  extends JSQualifiedObjectStubBase<T> implements JSVariableStubBase<T> {
  private static final BooleanStructureElement IS_CONST_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_BLOCK_SCOPE_FLAG = new BooleanStructureElement();

  private static final BooleanStructureElement TYPE_STRICT_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement REQUIRES_TYPE_CHECKING_FLAG = new BooleanStructureElement();

  private static final BooleanStructureElement HAS_INITIALIZER_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_OWN_INITIALIZER_FLAG = new BooleanStructureElement();

  /**
   * These two flags record whether the optional strings exist, so serialization can skip absent
   * ones instead of writing nulls.
   */
  private static final BooleanStructureElement HAS_INITIALIZER_TEXT_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement KEEPS_INITIALIZER_STUB_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_TYPE_FLAG = new BooleanStructureElement();
  /**
   * Chains the parent structure first, so these flags follow the inherited ones; getFlagsStructure
   * hands this layout to readFlag and writeFlag.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE =
    new FlagsStructure(JSQualifiedObjectStubBase.FLAGS_STRUCTURE, IS_CONST_FLAG, HAS_BLOCK_SCOPE_FLAG,
                       TYPE_STRICT_FLAG, REQUIRES_TYPE_CHECKING_FLAG,
                       HAS_INITIALIZER_FLAG, HAS_OWN_INITIALIZER_FLAG,
                       HAS_INITIALIZER_TEXT_FLAG, KEEPS_INITIALIZER_STUB_FLAG,
                       HAS_TYPE_FLAG);
  /**
   * Null when no type is serialized; HAS_TYPE_FLAG mirrors this.
   */
  private final StringRef myTypeString;
  private final StringRef myInitializerText;

  public JSVariableStubBaseImpl(T psi, StubElement parent, @NotNull JSStubElementType<?, T> elementType) {
    super(psi, parent, elementType);
    final JSType typeToSerialize = getTypeToSerialize(psi);
    myTypeString = StringRef.fromString(JSTypeUtils.serializeType(typeToSerialize));
    // Strictness is only recorded when a type exists; a variable with an explicit
    // JSTypeDeclaration gets null from getTypeToSerialize, so both the type string and the strict
    // flag end up absent or false.
    writeFlag(TYPE_STRICT_FLAG, typeToSerialize != null && typeToSerialize.getSource().isStrict());
    writeFlag(REQUIRES_TYPE_CHECKING_FLAG, psi.requiresTypeChecking());

    myInitializerText = StringRef.fromString(psi.getLiteralOrReferenceInitializerText());
    writeFlag(IS_CONST_FLAG, psi.isConst());
    writeFlag(HAS_BLOCK_SCOPE_FLAG, psi.hasBlockScope());
    writeFlag(HAS_INITIALIZER_FLAG, psi.hasInitializer());
    writeFlag(HAS_OWN_INITIALIZER_FLAG, psi.hasOwnInitializer());

    // The presence flags are derived from the fields just assigned, so they must be written after
    // those assignments.
    writeFlag(KEEPS_INITIALIZER_STUB_FLAG, JSStubIndexingUtils.keepsInitializerStub(psi));
    writeFlag(HAS_INITIALIZER_TEXT_FLAG, myInitializerText != null);
    writeFlag(HAS_TYPE_FLAG, myTypeString != null);
  }

  /**
   * The flags are restored by the superclass before the strings are read: type first, then
   * initializer text, matching serialize.
   */
  public JSVariableStubBaseImpl(StubInputStream dataStream, StubElement parentStub, @NotNull IStubElementType elementType) throws IOException {
    super(dataStream, parentStub, elementType);
    myTypeString = readFlag(HAS_TYPE_FLAG) ? dataStream.readName() : null;
    myInitializerText = readFlag(HAS_INITIALIZER_TEXT_FLAG) ? dataStream.readName() : null;
  }

  /**
   * Builds a stub from known values: block scope and strictness are forced to false, and
   * REQUIRES_TYPE_CHECKING_FLAG, HAS_OWN_INITIALIZER_FLAG and KEEPS_INITIALIZER_STUB_FLAG are not
   * written here.
   */
  public JSVariableStubBaseImpl(String name,
                                boolean isConst,
                                String type,
                                String initializerText,
                                String qName,
                                StubElement parent,
                                @NotNull JSContext jsContext,
                                @NotNull JSAttributeList.AccessType accessType,
                                @NotNull IStubElementType elementType) {
    super(name, qName, parent, jsContext, accessType, elementType);
    myTypeString = StringRef.fromString(type);
    myInitializerText = StringRef.fromString(initializerText);
    writeFlag(IS_CONST_FLAG, isConst);
    writeFlag(HAS_BLOCK_SCOPE_FLAG, false);
    // Without PSI the text is the only evidence of an initializer, so a null text makes
    // hasInitializer return false.
    writeFlag(HAS_INITIALIZER_FLAG, myInitializerText != null);
    writeFlag(TYPE_STRICT_FLAG, false);
    writeFlag(HAS_INITIALIZER_TEXT_FLAG, myInitializerText != null);
    writeFlag(HAS_TYPE_FLAG, myTypeString != null);
  }

  @Override
  public void serialize(StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    // super.serialize has already written the flags, so a reader knows which strings follow before
    // it reads them.
    if (readFlag(HAS_TYPE_FLAG)) writeString(myTypeString, dataStream);
    if (readFlag(HAS_INITIALIZER_TEXT_FLAG)) writeString(myInitializerText, dataStream);
  }

  @Override
  public String getTypeString() {
    return myTypeString != null ? myTypeString.getString() : null;
  }

  /**
   * Returns false both for a non-strict type and when no type was serialized.
   */
  public boolean isTypeStrict() {
    return readFlag(TYPE_STRICT_FLAG);
  }

  @Override
  public boolean requiresTypeChecking() {
    return readFlag(REQUIRES_TYPE_CHECKING_FLAG);
  }

  @Override
  public boolean isConst() {
    return readFlag(IS_CONST_FLAG);
  }

  @Override
  public boolean hasInitializer() {
    return readFlag(HAS_INITIALIZER_FLAG);
  }

  @Override
  public boolean hasOwnInitializer() {
    return readFlag(HAS_OWN_INITIALIZER_FLAG);
  }

  @Override
  public boolean keepsInitializerStub() {
    return readFlag(KEEPS_INITIALIZER_STUB_FLAG);
  }

  @Override
  public String getLiteralOrReferenceInitializerText() {
    return myInitializerText != null ? myInitializerText.getString() : null;
  }

  @Override
  public boolean hasBlockScope() {
    return readFlag(HAS_BLOCK_SCOPE_FLAG);
  }

  @Override
  @NotNull
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }

  /**
   * Returns null when the owner has an explicit JSTypeDeclaration element. Otherwise it returns
   * the computed JSType only when JSStubIndexingUtils.needSerializeType accepts it; subclasses may
   * override this choice.
   */
  @Nullable
  protected JSType getTypeToSerialize(@NotNull JSTypeDeclarationOwner typeElement) {
    final PsiElement typeDeclaration = typeElement.getTypeElement();
    if (typeDeclaration instanceof JSTypeDeclaration) {
      return null;
    }

    final JSType jsType = typeElement.getJSType();
    return JSStubIndexingUtils.needSerializeType(jsType) ? jsType : null;
  }
}
