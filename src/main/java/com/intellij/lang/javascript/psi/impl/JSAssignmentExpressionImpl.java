/*
 * Answers the operand and operator queries of an assignment, reading the left side from the stub
 * when one is loaded and from the tree otherwise. The tree lookups reuse the static node finders
 * of JSBinaryExpressionImpl, so assignments and other binary expressions pick operands by the same
 * rule. Declaration lookup goes through processBinaryExpressionDeclarations, which is public and
 * static so other binary expressions can share it. The two constructors serve a parsed node and a
 * stub.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.stubs.JSAssignmentExpressionStub;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An assignment. An assignment that defines a symbol ("a.b = ...") is kept in the stub tree with
 * its definition on the left, so the definition is found without the tree.
 */
public class JSAssignmentExpressionImpl extends JSStubElementImpl<JSAssignmentExpressionStub> implements JSAssignmentExpression {
  public JSAssignmentExpressionImpl(@NotNull final ASTNode node) {
    super(node);
  }

  public JSAssignmentExpressionImpl(@NotNull final JSAssignmentExpressionStub stub) {
    // The stub element type ties a stub-built element to the same assignment kind as the parsed
    // one.
    super(stub, JSStubElementTypes.ASSIGNMENT_EXPRESSION);
  }

  @Override
  @Nullable
  public JSExpression getLOperand() {
    final JSAssignmentExpressionStub stub = getGreenStub();
    // With a stub the left operand is the child of the definition-expression type, so a left side
    // of another type yields null on this path.
    if (stub != null) return getStubOrPsiChild(JSStubElementTypes.DEFINITION_EXPRESSION);
    // Without a stub the left operand is the first expression before the operator.
    final ASTNode node = JSBinaryExpressionImpl.getLOperandNode(getNode());
    return node != null ? (JSExpression)node.getPsi() : null;
  }

  @Override
  @Nullable
  public JSExpression getROperand() {
    // The right operand is always read from the tree, since only the left side is looked up
    // through the stub.
    final ASTNode node = JSBinaryExpressionImpl.getROperandNode(getNode());
    return node != null ? (JSExpression)node.getPsi() : null;
  }

  @Override
  @Nullable
  public JSDefinitionExpression getDefinitionExpression() {
    final JSExpression lOperand = getLOperand();
    // Null when the left operand is missing or is not a definition expression.
    return lOperand instanceof JSDefinitionExpression ? (JSDefinitionExpression)lOperand : null;
  }

  @Override
  @Nullable
  public IElementType getOperationSign() {
    final ASTNode node = getOperationNode();
    return node != null ? node.getElementType() : null;
  }

  @Override
  @Nullable
  public ASTNode getOperationNode() {
    return JSBinaryExpressionImpl.getOperationSignNode(getNode());
  }

  @Override
  public JSExpression replace(final JSExpression newExpr) {
    return JSChangeUtil.replaceExpression(this, newExpr);
  }

  @Override
  public boolean processDeclarations(@NotNull final PsiScopeProcessor processor,
                                     @NotNull final ResolveState state,
                                     final PsiElement lastParent,
                                     @NotNull final PsiElement place) {
    // Shares the walk with other binary expressions rather than using the default lookup.
    return processBinaryExpressionDeclarations(this, processor, state, lastParent, place);
  }

  /**
   * The declarations made in the operands, such as the definition of a new name on the left; the
   * operand the lookup comes from is skipped.
   */
  public static boolean processBinaryExpressionDeclarations(@NotNull final JSBinaryExpression expression,
                                                            @NotNull final PsiScopeProcessor processor,
                                                            @NotNull final ResolveState state,
                                                            @Nullable final PsiElement lastParent,
                                                            @NotNull final PsiElement place) {
    final JSExpression lOperand = expression.getLOperand();
    // The left operand is searched before the right, and a false from it stops the walk before the
    // right is visited. The operand equal to lastParent is skipped because the walk has come up
    // out of it; for a name inside b in "a = b" only the left side is searched here. Operands get
    // a null lastParent so each is searched whole.
    if (lOperand != null && lOperand != lastParent && !lOperand.processDeclarations(processor, state, null, place)) return false;
    final JSExpression rOperand = expression.getROperand();
    // A missing operand, or the one the walk came from, counts as nothing to search and returns
    // true.
    return rOperand == null || rOperand == lastParent || rOperand.processDeclarations(processor, state, null, place);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSAssignmentExpression(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
