/*
 * Stub-backed element that wraps a single exported expression. getExpression reads the AST child,
 * getStubSafeElement looks the expression up through the stub-aware tree utility, and
 * getInitializerReference answers from the stub's identifier text when a green stub exists and
 * from the tree otherwise.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptExportAssignmentStub;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptExportAssignmentImpl extends JSStubElementImpl<TypeScriptExportAssignmentStub>
  implements TypeScriptExportAssignment, StubBasedPsiElement<TypeScriptExportAssignmentStub> {

  public TypeScriptExportAssignmentImpl(ASTNode astNode) {
    super(astNode);
  }

  public TypeScriptExportAssignmentImpl(final TypeScriptExportAssignmentStub stub, final IStubElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptExportAssignment(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  public JSExpression getExpression() {
    // Casts whichever child matches the expressions token set; returns null when no expression
    // child is present.
    return (JSExpression)findChildByType(JSElementTypes.EXPRESSIONS);
  }

  @Override
  public @Nullable JSExpression getStubSafeElement() {
    return JSStubBasedPsiTreeUtil.findStubSafeChildExpression(this);
  }

  @Override
  public @Nullable String getInitializerReference() {
    // Prefers the identifier stored in the stub, so the reference name can be read from index
    // data; otherwise ES6PsiUtil derives it from the tree.
    final TypeScriptExportAssignmentStub stub = getGreenStub();
    if (stub != null) {
      return stub.getExpressionAsIdentifier();
    } else {
      return ES6PsiUtil.getInitializerReference(this);
    }
  }
}
