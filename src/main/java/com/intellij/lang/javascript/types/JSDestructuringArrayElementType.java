/*
 * Ties the destructuring-array element kind to its PSI and stub classes. construct wraps an AST
 * node in JSDestructuringArrayImpl, createStub captures an existing PSI element as a stub, and
 * deserialize rebuilds that stub from a stub stream. Whether a stub exists at all is decided by
 * the var-container rule that the object and assignment types also use.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSDestructuringArray;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.impl.JSDestructuringArrayImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSDestructuringArrayStubImpl;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDestructuringArrayElementType extends JSStubElementType<JSDestructuringArrayStubImpl, JSDestructuringArray> {
  public JSDestructuringArrayElementType() {
    super("DESTRUCTURING_ARRAY");
  }

  @Override
  public @NotNull JSDestructuringArrayStubImpl createStub(@NotNull JSDestructuringArray psi, StubElement parentStub) {
    return new JSDestructuringArrayStubImpl(psi, parentStub);
  }

  @Override
  public @Nullable JSDestructuringArray construct(ASTNode node) {
    return new JSDestructuringArrayImpl(node);
  }

  @Override
  public @NotNull JSDestructuringArrayStubImpl deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new JSDestructuringArrayStubImpl(dataStream, parentStub);
  }

  @Override
  public boolean shouldCreateStub(ASTNode node) {
    // A stub is created only when this node passes the shared var-container check, so array
    // patterns are stubbed under the same conditions as object patterns.
    return JSVarStatementElementType.shouldCreateStubForVarContainer(node);
  }
}
