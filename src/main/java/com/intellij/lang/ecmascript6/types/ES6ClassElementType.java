/*
 * Element type for ES6 class declarations, tying ES6Class PSI to ES6ClassStub through
 * JSClassElementTypeBase. construct wraps a node in ES6ClassImpl, createStub builds an
 * ES6ClassStubImpl from parsed PSI, and deserialize rebuilds that stub class from the index
 * stream. ES6ClassExpressionElementType extends it and overrides all three.
 */
package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6Class;
import com.intellij.lang.ecmascript6.psi.impl.ES6ClassImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ClassStub;
import com.intellij.lang.ecmascript6.stubs.impl.ES6ClassStubImpl;
import com.intellij.lang.javascript.types.JSClassElementTypeBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ClassElementType extends JSClassElementTypeBase<ES6Class, ES6ClassStub> {
  /**
   * filterName goes to the base unchanged, and the class-expression subclass reaches the base
   * through this constructor.
   */
  public ES6ClassElementType(final String filterName) {
    super(filterName);
  }

  @NotNull
  @Override
  public ES6ClassStub createStub(@NotNull final ES6Class psi, final StubElement parentStub) {
    // Passing this lets the stub report this element type.
    return new ES6ClassStubImpl(psi, parentStub, this);
  }

  @NotNull
  @Override
  public ES6ClassStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    return new ES6ClassStubImpl(dataStream, parentStub, this);
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    // Declared @Nullable by the base contract, yet this override always returns a new object.
    return new ES6ClassImpl(node);
  }
}
