/*
 * Maps the destructuring-object element kind to JSDestructuringObjectImpl for PSI and to
 * JSDestructuringObjectStubImpl for stubs. createStub builds that stub class from a live PSI
 * element, and deserialize builds it from stored stub data. The two paths must agree on what the
 * stub holds.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.impl.JSDestructuringObjectImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSDestructuringObjectStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDestructuringObjectElementType extends JSStubElementType<JSDestructuringObjectStubImpl, JSDestructuringObject> {
  public JSDestructuringObjectElementType() {
    super("DESTRUCTURING_OBJECT");
  }

  @Override
  public @NotNull JSDestructuringObjectStubImpl createStub(@NotNull JSDestructuringObject psi, StubElement parentStub) {
    return new JSDestructuringObjectStubImpl(psi, parentStub);
  }

  @Override
  public @Nullable PsiElement construct(ASTNode node) {
    return new JSDestructuringObjectImpl(node);
  }

  @Override
  public @NotNull JSDestructuringObjectStubImpl deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    // Reads back stored stub data. The stream constructor must consume the fields in the same
    // order they were written.
    return new JSDestructuringObjectStubImpl(dataStream, parentStub);
  }

  @Override
  public boolean shouldCreateStub(ASTNode node) {
    // A stub is created only when the shared var-container check accepts the node.
    return JSVarStatementElementType.shouldCreateStubForVarContainer(node);
  }
}
