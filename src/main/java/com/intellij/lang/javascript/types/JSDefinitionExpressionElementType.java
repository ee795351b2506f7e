/*
 * Binds the assignment-target element to its PSI implementation and to a stub that records it for
 * indexing. The stub is made from the PSI in createStub and rebuilt from the stream in
 * deserialize; both take only the element and its parent, not this element type. construct is used
 * when the tree is built from text.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.impl.JSDefinitionExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.JSDefinitionExpressionStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSDefinitionExpressionStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub element type of the left-hand side of an assignment, which may define a symbol such as
 * "a.b.c = ...".
 */
public class JSDefinitionExpressionElementType extends JSStubElementType<JSDefinitionExpressionStub, JSDefinitionExpression> {
  public JSDefinitionExpressionElementType() {
    super("DEFINITION_EXPRESSION");
  }

  @Override
  @NotNull
  public JSDefinitionExpressionStub createStub(@NotNull JSDefinitionExpression psi, StubElement parentStub) {
    // parentStub becomes the parent of the new stub, so the stub sits under the stub of the
    // enclosing element.
    return new JSDefinitionExpressionStubImpl(psi, parentStub);
  }

  @Override
  public PsiElement construct(ASTNode node) {
    return new JSDefinitionExpressionImpl(node);
  }

  @Override
  @NotNull
  public JSDefinitionExpressionStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    // Reads the fields in the order the stub writes them.
    return new JSDefinitionExpressionStubImpl(dataStream, parentStub);
  }
}
