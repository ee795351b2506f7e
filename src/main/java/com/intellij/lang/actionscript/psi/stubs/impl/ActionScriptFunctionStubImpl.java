/*
 * Stores an ActionScript function declaration in the stub index, with one extra flag beyond the
 * base function flags. The PSI constructor writes that flag from the element. The stream
 * constructor restores the base state, and hasQualifiedName later reads the flag back through the
 * same flags layout. createPsi turns the stub back into an ActionScriptFunctionImpl. The simple
 * name is always indexed; the qualified name is indexed only when isUnderPackageOrUnderFile holds
 * for the stub.
 */
package com.intellij.lang.actionscript.psi.stubs.impl;

import com.intellij.lang.actionscript.ActionScriptElementTypes;
import com.intellij.lang.actionscript.psi.impl.ActionScriptFunctionImpl;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.stubs.JSFunctionStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSFunctionStubBaseImpl;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of an ActionScript function; it also keeps whether the function is declared under a
 * qualified name (function a.b.c() ...).
 */
public class ActionScriptFunctionStubImpl extends JSFunctionStubBaseImpl<JSFunction> implements JSFunctionStub<JSFunction> {
  /**
   * One boolean slot added to the stored flags, shared by every function stub.
   */
  private static final BooleanStructureElement HAS_QUALIFIED_NAME_FLAG = new BooleanStructureElement();
  /**
   * Builds on the base function layout, so the base flags stay readable and the extra slot is part
   * of the same flags value.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(JSFunctionStubBaseImpl.FLAGS_STRUCTURE, HAS_QUALIFIED_NAME_FLAG);

  @SuppressWarnings("unchecked")
  public ActionScriptFunctionStubImpl(final ActionScriptFunctionImpl psi, final StubElement parent) {
    // The element type constant is cast to the generic type the base constructor expects; the
    // unchecked warning is suppressed for that cast only.
    super(psi, parent, (JSStubElementType<?, JSFunction>)ActionScriptElementTypes.FUNCTION_DECLARATION);
    // Written after the base constructor has run, into the layout returned by getFlagsStructure.
    writeFlag(HAS_QUALIFIED_NAME_FLAG, psi.hasQualifiedName());
  }

  public ActionScriptFunctionStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    // The flag is part of the stored flags, so nothing beyond the base data is read here.
    super(dataStream, parent, ActionScriptElementTypes.FUNCTION_DECLARATION);
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    // Must return the extended layout, or writeFlag and readFlag would not know the qualified-name
    // slot.
    return FLAGS_STRUCTURE;
  }

  @Override
  public JSFunction createPsi() {
    return new ActionScriptFunctionImpl(this);
  }

  @Override
  protected boolean doIndexName() {
    return true;
  }

  @Override
  protected boolean doIndexQualifiedName() {
    return isUnderPackageOrUnderFile(this);
  }

  public boolean hasQualifiedName() {
    // Answers from the stored flag, so callers can ask without loading the PSI.
    return readFlag(HAS_QUALIFIED_NAME_FLAG);
  }
}
