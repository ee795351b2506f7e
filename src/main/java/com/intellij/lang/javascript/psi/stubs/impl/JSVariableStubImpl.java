/*
 * A concrete stub for plain variables. It reuses all capture and serialization from
 * JSVariableStubBaseImpl and only decides which PSI to create and which qualified-name indexes
 * receive the stub. The qualified name is indexed only for top-level container members, as
 * TypeScriptPsiUtil decides. The global qualified-name index is used only when
 * StubTreeUtil.isFromGlobalNamespace finds a global scope.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSVariableImpl;
import com.intellij.lang.javascript.psi.stubs.JSVariableStub;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class JSVariableStubImpl extends JSVariableStubBaseImpl<JSVariable> implements JSVariableStub<JSVariable> {
  public JSVariableStubImpl(JSVariable psi,
                            StubElement parent,
                            @NotNull JSStubElementType<?, JSVariable> elementType) {
    super(psi, parent, elementType);
  }

  public JSVariableStubImpl(StubInputStream dataStream, StubElement parentStub, @NotNull IStubElementType elementType) throws IOException {
    super(dataStream, parentStub, elementType);
  }

  @Override
  public JSVariable createPsi() {
    return new JSVariableImpl<>(this);
  }

  @Override
  protected boolean doIndexQualifiedName() {
    return TypeScriptPsiUtil.isTopLevelContainerMember(this);
  }

  @Override
  protected boolean doIndexForQualifiedNameIndex() {
    // Always false, so these stubs never enter the plain qualified name index, whatever their
    // scope.
    return false;
  }

  @Override
  protected boolean doIndexForGlobalQualifiedNameIndex() {
    return StubTreeUtil.isFromGlobalNamespace(this);
  }
}
