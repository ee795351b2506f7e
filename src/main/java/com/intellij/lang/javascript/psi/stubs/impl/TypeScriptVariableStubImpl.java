/*
 * Stub for a TypeScript variable that is either built from the PSI variable or read back from a
 * stub stream, and turned back into a TypeScriptVariableImpl on demand. It also decides which name
 * indexes take it: the qualified-name index only for a member of a top-level container, and the
 * global qualified-name index only for a variable from the global namespace.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptVariableImpl;
import com.intellij.lang.javascript.psi.stubs.JSVariableStub;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of a TypeScript variable declared outside of functions.
 */
public class TypeScriptVariableStubImpl extends JSVariableStubBaseImpl<JSVariable> implements JSVariableStub<JSVariable> {
  public TypeScriptVariableStubImpl(final JSVariable psi, final StubElement parent, @NotNull final JSStubElementType<?, JSVariable> elementType) {
    super(psi, parent, elementType);
  }

  /**
   * The base constructor reads from dataStream, so a failed read surfaces here as an IOException.
   */
  public TypeScriptVariableStubImpl(final StubInputStream dataStream, final StubElement parent, @NotNull final IStubElementType elementType)
    throws IOException {
    super(dataStream, parent, elementType);
  }

  @Override
  @SuppressWarnings("unchecked")
  public JSVariable createPsi() {
    // The unchecked cast gives TypeScriptVariableImpl the generic element type its constructor
    // takes; it holds only for stubs created with such an element type.
    return new TypeScriptVariableImpl(this, (JSStubElementType<JSVariableStub<JSVariable>, JSVariable>)getStubType());
  }

  @Override
  protected boolean doIndexQualifiedName() {
    return TypeScriptPsiUtil.isTopLevelContainerMember(this);
  }

  @Override
  protected boolean doIndexForGlobalQualifiedNameIndex() {
    return StubTreeUtil.isFromGlobalNamespace(this);
  }
}
