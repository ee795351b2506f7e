/*
 * Keeps an ActionScript variable in the stub index with one extra stored bit. The bit records
 * whether the declaration uses a qualified name. It is written from the PSI when the stub is built
 * and read back through the shared flags layout after the stub is loaded from a stream. createPsi
 * rebuilds an ActionScriptVariableImpl. The simple name is always indexed, and the qualified name
 * only for stubs that pass isUnderPackageOrUnderFile.
 */
package com.intellij.lang.actionscript.psi.stubs.impl;

import com.intellij.lang.actionscript.ActionScriptElementTypes;
import com.intellij.lang.actionscript.psi.impl.ActionScriptVariableImpl;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.stubs.impl.JSVariableStubBaseImpl;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of an ActionScript variable; it also keeps whether the variable is declared under a
 * qualified name.
 */
public class ActionScriptVariableStubImpl extends JSVariableStubBaseImpl<ActionScriptVariableImpl> {
  /**
   * Slot for the qualified-name bit, added on top of the base variable flags.
   */
  private static final BooleanStructureElement HAS_QUALIFIED_NAME_FLAG = new BooleanStructureElement();
  /**
   * Chains the base variable layout so its flags stay in place alongside the new slot.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(JSVariableStubBaseImpl.FLAGS_STRUCTURE, HAS_QUALIFIED_NAME_FLAG);

  @SuppressWarnings("unchecked")
  public ActionScriptVariableStubImpl(final ActionScriptVariableImpl psi, final StubElement parent) {
    // The VARIABLE element type is cast to the variable-specific generic type; the suppressed
    // warning covers this cast.
    super(psi, parent, (JSStubElementType<?, ActionScriptVariableImpl>)ActionScriptElementTypes.VARIABLE);
    // Stored once, at stub creation, from the PSI's own answer.
    writeFlag(HAS_QUALIFIED_NAME_FLAG, psi.hasQualifiedName());
  }

  public ActionScriptVariableStubImpl(final StubInputStream dataStream, final StubElement parent) throws IOException {
    // Only base data is read; the bit travels inside the stored flags.
    super(dataStream, parent, ActionScriptElementTypes.VARIABLE);
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    // Returning the extended layout is what makes the extra slot readable and writable.
    return FLAGS_STRUCTURE;
  }

  @Override
  public ActionScriptVariableImpl createPsi() {
    return new ActionScriptVariableImpl(this);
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
    // Reads the stored bit, with no need to load the PSI.
    return readFlag(HAS_QUALIFIED_NAME_FLAG);
  }
}
