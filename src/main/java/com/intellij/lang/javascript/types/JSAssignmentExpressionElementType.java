/*
 * Defines the stub element type for assignment expressions, creating JSAssignmentExpressionImpl
 * PSI and JSAssignmentExpressionStubImpl stubs from PSI or a stub stream. Most assignments are
 * left out of the stub tree. shouldCreateStub keeps one only when its left operand is a definition
 * expression that would itself be stubbed, so the decision rests with DEFINITION_EXPRESSION.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.impl.JSAssignmentExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSBinaryExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.JSAssignmentExpressionStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSAssignmentExpressionStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSAssignmentExpressionElementType extends JSStubElementType<JSAssignmentExpressionStub, JSAssignmentExpression> {
  public JSAssignmentExpressionElementType() {
    super("ASSIGNMENT_EXPRESSION");
  }

  @NotNull
  @Override
  public JSAssignmentExpressionStub createStub(@NotNull JSAssignmentExpression psi, StubElement parentStub) {
    return new JSAssignmentExpressionStubImpl(psi, parentStub);
  }

  @Nullable
  @Override
  public PsiElement construct(ASTNode node) {
    return new JSAssignmentExpressionImpl(node);
  }

  @NotNull
  @Override
  public JSAssignmentExpressionStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    return new JSAssignmentExpressionStubImpl(dataStream, parentStub);
  }

  @Override
  public boolean shouldCreateStub(ASTNode node) {
    // A null left operand skips the check below and falls through to false, as does a left operand
    // of any other element type.
    final ASTNode lOperandNode = JSBinaryExpressionImpl.getLOperandNode(node);
    if (lOperandNode != null && lOperandNode.getElementType() == JSStubElementTypes.DEFINITION_EXPRESSION) {
      // The assignment is stubbed exactly when the definition expression element type answers true
      // for the left operand node, so the two decisions cannot diverge.
      return JSStubElementTypes.DEFINITION_EXPRESSION.shouldCreateStub(lOperandNode);
    }
    return false;
  }
}
