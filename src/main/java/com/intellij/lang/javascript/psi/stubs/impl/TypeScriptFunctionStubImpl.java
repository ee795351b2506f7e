/*
 * Stub for a TypeScript function declaration, with the element type fixed to TYPESCRIPT_FUNCTION.
 * It adds an optional flag to its base's function data and narrows how the base indexes it. The
 * optional bit is written from the PSI in the constructor and read by isOptional through the
 * extended flags layout. The three doIndex hooks decide which name indexes see the function.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFunctionImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptFunctionStub;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of a TypeScript function declaration; besides the function data it keeps whether the
 * function is optional.
 */
public class TypeScriptFunctionStubImpl extends JSFunctionStubBaseImpl<TypeScriptFunction> implements TypeScriptFunctionStub<TypeScriptFunction> {
  private static final BooleanStructureElement IS_OPTIONAL_FLAG = new BooleanStructureElement();
  /**
   * The base layout plus one bit; getFlagsStructure returns it so that readFlag and writeFlag know
   * the bit's slot.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(JSFunctionStubBaseImpl.FLAGS_STRUCTURE, IS_OPTIONAL_FLAG);

  public TypeScriptFunctionStubImpl(final TypeScriptFunction psi, final StubElement parent) {
    super(psi, parent, JSStubElementTypes.TYPESCRIPT_FUNCTION);
    writeFlag(IS_OPTIONAL_FLAG, psi.isOptional());
  }

  public TypeScriptFunctionStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    super(dataStream, parent, JSStubElementTypes.TYPESCRIPT_FUNCTION);
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }

  @Override
  public TypeScriptFunction createPsi() {
    return new TypeScriptFunctionImpl(this, JSStubElementTypes.TYPESCRIPT_FUNCTION);
  }

  @Override
  protected boolean doIndexForQualifiedNameIndex() {
    // A function never goes into the qualified-name index.
    return false;
  }

  @Override
  protected boolean doIndexQualifiedName() {
    // The qualified name is indexed only for members that sit directly in a top-level container,
    // as TypeScriptPsiUtil decides.
    return TypeScriptPsiUtil.isTopLevelContainerMember(this);
  }

  @Override
  protected boolean doIndexForGlobalQualifiedNameIndex() {
    // The function enters the global qualified-name index only when the stub tree places it in the
    // global namespace.
    return StubTreeUtil.isFromGlobalNamespace(this);
  }

  @Override
  public boolean isOptional() {
    return readFlag(IS_OPTIONAL_FLAG);
  }
}
