/*
 * Element type named "FLOW_FUNCTION_SIGNATURE" for Flow function signatures, producing PSI, stubs
 * from PSI, and stubs read from a stream. Its type parameters use the concrete
 * FlowJSFunctionSignatureImpl rather than an interface, so createStub accepts only that
 * implementation class.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.flow.psi.impl.FlowJSFunctionSignatureImpl;
import com.intellij.lang.javascript.psi.JSFunctionElementTypeBase;
import com.intellij.lang.javascript.psi.stubs.JSFunctionStubBase;
import com.intellij.lang.javascript.psi.stubs.impl.FlowJSFunctionSignatureStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowJSFunctionSignatureElementType
                    extends JSFunctionElementTypeBase<JSFunctionStubBase<FlowJSFunctionSignatureImpl>, FlowJSFunctionSignatureImpl> {

  public FlowJSFunctionSignatureElementType() {
    super("FLOW_FUNCTION_SIGNATURE");
  }

  @Override
  public @Nullable PsiElement construct(ASTNode node) {
    return new FlowJSFunctionSignatureImpl(node);
  }

  @NotNull
  @Override
  public JSFunctionStubBase<FlowJSFunctionSignatureImpl> createStub(@NotNull FlowJSFunctionSignatureImpl psi, StubElement parentStub) {
    // Callers see only the generic function stub base. Any signature-specific behaviour lives in
    // FlowJSFunctionSignatureStubImpl.
    return new FlowJSFunctionSignatureStubImpl(psi, parentStub, this);
  }

  @NotNull
  @Override
  public JSFunctionStubBase<FlowJSFunctionSignatureImpl> deserialize(@NotNull StubInputStream dataStream, StubElement parentStub)
    throws IOException {
    return new FlowJSFunctionSignatureStubImpl(dataStream, parentStub, this);
  }
}
