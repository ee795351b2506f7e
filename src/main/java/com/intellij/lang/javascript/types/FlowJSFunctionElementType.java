/*
 * Element type for Flow function declarations, built on the shared JS function element type base
 * and parameterized with the Flow function stub and PSI interfaces. construct, createStub and
 * deserialize each instantiate the matching Flow implementation class and pass this type along. No
 * state is kept, and the debug name is chosen by whoever constructs the type.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.flow.FlowJSFunctionStubImpl;
import com.intellij.lang.javascript.flow.psi.impl.FlowJSFunctionImpl;
import com.intellij.lang.javascript.psi.JSFunctionElementTypeBase;
import com.intellij.lang.javascript.psi.ecma6.FlowJSFunction;
import com.intellij.lang.javascript.psi.stubs.FlowJSFunctionStub;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowJSFunctionElementType extends JSFunctionElementTypeBase<FlowJSFunctionStub, FlowJSFunction> {
  public FlowJSFunctionElementType(String debugName) {
    super(debugName);
  }

  @Override
  public @Nullable PsiElement construct(ASTNode node) {
    return new FlowJSFunctionImpl(node);
  }

  @NotNull
  @Override
  public FlowJSFunctionStub createStub(@NotNull final FlowJSFunction psi, final StubElement parentStub) {
    return new FlowJSFunctionStubImpl(psi, parentStub, this);
  }

  @NotNull
  @Override
  public FlowJSFunctionStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    // Mirrors createStub, but builds the stub from previously written stub data rather than from
    // live PSI.
    return new FlowJSFunctionStubImpl(dataStream, parentStub, this);
  }
}
