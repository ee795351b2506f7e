/*
 * Stub for a mapped type that keeps four modifier bits and nothing else: readonly, minus readonly,
 * optional and minus optional. The PSI constructor copies each one from the element into the
 * flags, and getFlagsStructure describes their layout. Each getter reads one bit back with
 * readFlag, and the stream constructor adds no reads of its own.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptMappedTypeImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptMappedTypeStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of a mapped type; it keeps the readonly and optional modifiers, each with its minus form.
 */
public class TypeScriptMappedTypeStubImpl extends JSStubBase<TypeScriptMappedType> implements TypeScriptMappedTypeStub {
  private static final BooleanStructureElement IS_READONLY_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement IS_MINUS_READONLY_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement IS_OPTIONAL_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement IS_MINUS_OPTIONAL_FLAG = new BooleanStructureElement();
  /**
   * Holds only these four bits and chains no base structure, unlike the layouts of the function
   * stubs.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE =
    new FlagsStructure(IS_READONLY_FLAG, IS_MINUS_READONLY_FLAG, IS_OPTIONAL_FLAG, IS_MINUS_OPTIONAL_FLAG);

  public TypeScriptMappedTypeStubImpl(final TypeScriptMappedType psi, final StubElement parent, @NotNull final IStubElementType elementType) {
    super(psi, parent, elementType);
    // Each modifier is copied one to one from the element; nothing here checks how the four bits
    // combine.
    writeFlag(IS_READONLY_FLAG, psi.isReadonly());
    writeFlag(IS_MINUS_READONLY_FLAG, psi.isMinusReadonly());
    writeFlag(IS_OPTIONAL_FLAG, psi.isOptional());
    writeFlag(IS_MINUS_OPTIONAL_FLAG, psi.isMinusOptional());
  }

  public TypeScriptMappedTypeStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }

  @Override
  public TypeScriptMappedType createPsi() {
    return new TypeScriptMappedTypeImpl(this, getStubType());
  }

  /**
   * Empty, so mapped types never reach the indexes.
   */
  @Override
  public void index(final IndexSink sink) {
  }

  @Override
  public boolean isReadonly() {
    // Reads the bit through readFlag, at the slot FLAGS_STRUCTURE gives it.
    return readFlag(IS_READONLY_FLAG);
  }

  @Override
  public boolean isMinusReadonly() {
    // The minus form is a separate bit from isReadonly, not its negation.
    return readFlag(IS_MINUS_READONLY_FLAG);
  }

  @Override
  public boolean isOptional() {
    return readFlag(IS_OPTIONAL_FLAG);
  }

  @Override
  public boolean isMinusOptional() {
    return readFlag(IS_MINUS_OPTIONAL_FLAG);
  }
}
