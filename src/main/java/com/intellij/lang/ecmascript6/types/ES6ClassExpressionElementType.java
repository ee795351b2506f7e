/*
 * Class-expression variant of ES6ClassElementType. It keeps the parent's ES6Class and ES6ClassStub
 * pairing but returns ES6ClassExpressionImpl PSI and ES6ClassExpressionStubImpl stubs. It
 * overrides all three factory methods, so this type never produces the parent's declaration
 * classes.
 */
package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6Class;
import com.intellij.lang.ecmascript6.psi.impl.ES6ClassExpressionImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ClassStub;
import com.intellij.lang.ecmascript6.stubs.impl.ES6ClassExpressionStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ClassExpressionElementType extends ES6ClassElementType {
  public ES6ClassExpressionElementType(final String filterName) {
    super(filterName);
  }

  @NotNull
  @Override
  public ES6ClassStub createStub(@NotNull final ES6Class psi, final StubElement parentStub) {
    // The result is typed as ES6ClassStub, so code written for the parent's stubs also accepts
    // expression stubs.
    return new ES6ClassExpressionStubImpl(psi, parentStub, this);
  }

  @NotNull
  @Override
  public ES6ClassStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    // Kept paired with createStub, so a stored expression stub is read back as the same class.
    return new ES6ClassExpressionStubImpl(dataStream, parentStub, this);
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    return new ES6ClassExpressionImpl(node);
  }
}
