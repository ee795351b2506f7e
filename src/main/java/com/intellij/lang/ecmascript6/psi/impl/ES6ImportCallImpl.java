/*
 * Represents an import call expression with no stub, built directly from its element type.
 * getStringArgument looks only at the first expression child and accepts it only when it is a
 * quoted literal. resolveReferencedElements passes that literal to JSFileReferencesUtil to resolve
 * it as a module reference. Without such an argument it returns an empty list.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ecmascript6.psi.ES6ImportCall;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.impl.JSExpressionImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ImportCallImpl extends JSExpressionImpl implements ES6ImportCall {
  public ES6ImportCallImpl(IElementType type) {
    super(type);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) ((JSElementVisitor)visitor).visitES6ImportCall(this);
    else visitor.visitElement(this);
  }

  @Nullable
  @Override
  public JSLiteralExpression getStringArgument() {
    // A first argument that is not a literal gives null, for example a variable as in
    // import(name). A literal that is not quoted, such as a number, is also rejected.
    JSLiteralExpression literal = ObjectUtils.tryCast(PsiTreeUtil.getChildOfType(this, JSExpression.class), JSLiteralExpression.class);
    return literal != null && literal.isQuotedLiteral() ? literal : null;
  }

  @NotNull
  @Override
  public Collection<PsiElement> resolveReferencedElements() {
    JSLiteralExpression argument = getStringArgument();
    // The module reference is resolved from the literal argument itself, not from this call
    // expression.
    return argument != null ? JSFileReferencesUtil.resolveModuleReferences(argument) : ContainerUtil.emptyList();
  }
}
