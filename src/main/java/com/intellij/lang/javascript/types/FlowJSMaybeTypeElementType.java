/*
 * Registers the stub element type for Flow maybe-type nodes. It wraps each AST node in a
 * FlowJSMaybeTypeImpl PSI element and produces FlowJSMaybeTypeStubImpl stubs, either from a live
 * PSI element or by reading one back from a stub stream. Both stub paths pass this element type to
 * the stub.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.flow.psi.impl.FlowJSMaybeTypeImpl;
import com.intellij.lang.javascript.psi.ecma6.FlowJSMaybeType;
import com.intellij.lang.javascript.psi.stubs.JSStubElement;
import com.intellij.lang.javascript.psi.stubs.impl.FlowJSMaybeTypeStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowJSMaybeTypeElementType
  extends TypeScriptTypeElementType<JSStubElement<FlowJSMaybeType>, FlowJSMaybeType> {
  public FlowJSMaybeTypeElementType() {
    // MAYBE_TYPE is the debug name handed to the TypeScript type element base class.
    super("MAYBE_TYPE");
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    return new FlowJSMaybeTypeImpl(node);
  }

  @NotNull
  @Override
  public JSStubElement<FlowJSMaybeType> createStub(@NotNull FlowJSMaybeType psi, StubElement parentStub) {
    return new FlowJSMaybeTypeStubImpl(psi, parentStub, this);
  }

  @NotNull
  @Override
  public JSStubElement<FlowJSMaybeType> deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new FlowJSMaybeTypeStubImpl(dataStream, parentStub, this);
  }

}
