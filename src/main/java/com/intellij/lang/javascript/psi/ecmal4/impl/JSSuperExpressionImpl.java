package com.intellij.lang.javascript.psi.ecmal4.impl;

import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSExpressionImpl;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

/**
 * The "super" keyword used as an expression: the base class in a method, or its constructor in a
 * call.
 */
public class JSSuperExpressionImpl extends JSExpressionImpl implements JSSuperExpression {
  public JSSuperExpressionImpl(final IElementType elementType) {
    super(elementType);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    // A JavaScript visitor gets the super-specific callback; any other visitor sees a plain
    // element.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSSuperExpression(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
