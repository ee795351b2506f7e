/*
 * Defines the stub element type for Flow type cast nodes, building FlowJSTypeCastImpl from AST
 * nodes and FlowJSTypeCastStubImpl stubs from PSI or a stub stream. Stub creation is gated by
 * shouldCreateStub, so a cast gets a stub only when StubTreeUtil's parent check allows it.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.flow.psi.impl.FlowJSTypeCastImpl;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.stubs.impl.FlowJSTypeCastStubImpl;
import com.intellij.lang.javascript.psi.stubs.impl.StubTreeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowJSTypeCastElementType
  extends JSStubElementType<FlowJSTypeCastStubImpl, FlowJSTypeCastImpl> {
  public FlowJSTypeCastElementType() {
    super("TYPE_CAST");
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    return new FlowJSTypeCastImpl(node);
  }

  @NotNull
  @Override
  public FlowJSTypeCastStubImpl createStub(@NotNull FlowJSTypeCastImpl psi, StubElement parentStub) {
    return new FlowJSTypeCastStubImpl(psi, parentStub, this);
  }

  @NotNull
  @Override
  public FlowJSTypeCastStubImpl deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new FlowJSTypeCastStubImpl(dataStream, parentStub, this);
  }

  @Override
  public boolean shouldCreateStub(ASTNode node) {
    // This is the same StubTreeUtil check that the attribute list element type uses. The cast node
    // itself is not otherwise inspected here.
    return StubTreeUtil.checkParentStubShouldCreate(node);
  }
}
