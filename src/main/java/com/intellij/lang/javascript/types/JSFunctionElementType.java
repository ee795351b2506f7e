/*
 * Element type for function declarations, wiring the AST node to a JSFunctionImpl PSI element and
 * producing JSFunctionStubImpl stubs either from that PSI or from a stub input stream; shared
 * function behaviour comes from JSFunctionElementTypeBase.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionElementTypeBase;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.stubs.JSFunctionStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSFunctionStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class JSFunctionElementType extends JSFunctionElementTypeBase<JSFunctionStub<JSFunction>,JSFunction> {
  public JSFunctionElementType() {
    super("FUNCTION_DECLARATION");
  }

  @NotNull
  public JSFunctionStub<JSFunction> createStub(@NotNull final JSFunction psi, final StubElement parentStub) {
    // Unlike the expression and import types, neither stub constructor here receives an element
    // type argument.
    return new JSFunctionStubImpl(psi, parentStub);
  }

  public PsiElement construct(ASTNode node) {
    return new JSFunctionImpl<>(node);
  }

  @NotNull
  public JSFunctionStub<JSFunction> deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    return new JSFunctionStubImpl(dataStream, parentStub);
  }
}
