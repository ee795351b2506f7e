/*
 * Stub for a method signature of an interface or object type that adds an optional bit to the
 * function data of its base. The PSI constructor stores psi.isOptional() as a flag, and
 * getFlagsStructure tells the base where that flag sits. isOptional then reads the flag back.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFunctionSignatureImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptFunctionSignatureStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of a method signature of an interface or object type; it keeps whether the method is
 * optional.
 */
public class TypeScriptFunctionSignatureStubImpl extends JSFunctionStubBaseImpl<TypeScriptFunctionSignature>
  implements TypeScriptFunctionSignatureStub {
  private static final BooleanStructureElement IS_OPTIONAL_FLAG = new BooleanStructureElement();
  /**
   * Built from the base layout plus one bit, so the base flags are still described;
   * getFlagsStructure must return this structure, or IS_OPTIONAL_FLAG would have no slot.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(JSFunctionStubBaseImpl.FLAGS_STRUCTURE, IS_OPTIONAL_FLAG);

  public TypeScriptFunctionSignatureStubImpl(final TypeScriptFunctionSignature psi, final StubElement parent,
                                             @NotNull final JSStubElementType<?, TypeScriptFunctionSignature> elementType) {
    super(psi, parent, elementType);
    // Written after the base constructor has run. The stream constructor reads no flag itself,
    // because isOptional gets the bit through readFlag.
    writeFlag(IS_OPTIONAL_FLAG, psi.isOptional());
  }

  public TypeScriptFunctionSignatureStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }

  @Override
  public TypeScriptFunctionSignature createPsi() {
    return new TypeScriptFunctionSignatureImpl(this, getStubType());
  }

  @Override
  public boolean isOptional() {
    return readFlag(IS_OPTIONAL_FLAG);
  }
}
