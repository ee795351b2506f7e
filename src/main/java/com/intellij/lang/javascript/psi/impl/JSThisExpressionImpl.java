package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The "this" keyword used as an expression.
 */
public class JSThisExpressionImpl extends JSExpressionImpl implements JSThisExpression {
  public JSThisExpressionImpl(final IElementType elementType) {
    super(elementType);
  }

  /**
   * What "this" stands for: the class of the enclosing method, the nearest enclosing function that
   * is not an arrow function, or the class itself in a field initializer. Arrow functions take
   * "this" from around them.
   */
  @Override
  @Nullable
  public PsiElement resolve() {
    // The walk stops at the file. A "this" with no enclosing function or class resolves to null.
    for (PsiElement element = getContext(); element != null && !(element instanceof PsiFile); element = element.getContext()) {
      // Arrow functions are passed over, so their "this" is the one of the code around them.
      if (element instanceof JSFunction && !((JSFunction)element).isArrowFunction()) {
        final JSClass jsClass = JSUtils.getMemberContainingClass(element);
        // A method resolves to its class, and a function outside any class resolves to the
        // function itself.
        return jsClass != null ? jsClass : element;
      }
      // Reaching a class before any function means the class body, for example a field
      // initializer.
      if (element instanceof JSClass) return element;
    }
    return null;
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSThisExpression(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
