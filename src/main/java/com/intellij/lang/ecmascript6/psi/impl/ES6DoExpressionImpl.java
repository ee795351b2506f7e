/*
 * Models a do-expression whose statements are those of its block child.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ecmascript6.psi.ES6DoExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.impl.JSExpressionImpl;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

public class ES6DoExpressionImpl extends JSExpressionImpl implements ES6DoExpression {
  public ES6DoExpressionImpl(final IElementType elementType) {
    super(elementType);
  }

  @NotNull
  @Override
  public JSSourceElement[] getStatementListItems() {
    final JSBlockStatement block = PsiTreeUtil.getChildOfType(this, JSBlockStatement.class);
    // This never returns null: with no block child it gives the shared empty array.
    return block != null ? block.getStatementListItems() : JSSourceElement.EMPTY_ARRAY;
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitES6DoExpression(this);
    }
    else {
      // Non-JS visitors go straight to visitElement instead of the superclass's accept.
      visitor.visitElement(this);
    }
  }
}
