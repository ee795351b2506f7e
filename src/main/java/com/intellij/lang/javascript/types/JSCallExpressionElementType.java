package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.impl.JSCallExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.JSCallExpressionStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSCallExpressionStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub element type of calls; their stubs keep what the indexes read from calls such as module
 * definitions and requires.
 */
public class JSCallExpressionElementType extends JSStubElementType<JSCallExpressionStub, JSCallExpression> {
  /**
   * The debug name is the text this type prints as in tree dumps.
   */
  public JSCallExpressionElementType() {
    super("CALL_EXPRESSION");
  }

  /**
   * Runs when a file is indexed; the stub keeps what indexes read from the call, so anything added
   * must also be written and read back.
   */
  @Override
  @NotNull
  public JSCallExpressionStub createStub(@NotNull JSCallExpression psi, StubElement parentStub) {
    return new JSCallExpressionStubImpl(psi, parentStub);
  }

  /**
   * Each tree node of this type gets its own new call element.
   */
  @Override
  public PsiElement construct(ASTNode node) {
    return new JSCallExpressionImpl(node);
  }

  @Override
  @NotNull
  public JSCallExpressionStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    // Reads the fields in the order the stub writes them.
    return new JSCallExpressionStubImpl(dataStream, parentStub);
  }
}
