/*
 * Gives the parts of an indexed access by looking up its AST children by type. The qualifier is
 * the first expression child. The index is the first expression child found from the opening
 * bracket on. Visitors of the JavaScript kind get their own callback for this node.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A property access by index, "qualifier[index]".
 */
public class JSIndexedPropertyAccessExpressionImpl extends JSExpressionImpl implements JSIndexedPropertyAccessExpression {
  public JSIndexedPropertyAccessExpressionImpl(final IElementType elementType) {
    super(elementType);
  }

  @Override
  @Nullable
  public JSExpression getQualifier() {
    // The qualifier comes before the bracket, so it is the first expression child. The result is
    // null when the parser made none.
    final ASTNode node = getNode().findChildByType(JSExtendedLanguagesTokenSetProvider.EXPRESSIONS);
    return node != null ? (JSExpression)node.getPsi() : null;
  }

  @Override
  @Nullable
  public JSExpression getIndexExpression() {
    final ASTNode bracket = getNode().findChildByType(JSTokenTypes.LBRACKET);
    // Without a bracket there is nothing to search from. A search from the start would wrongly
    // return the qualifier as the index.
    if (bracket == null) return null;
    // The search starts at the bracket, so for "a[b]" it skips a and finds b.
    final ASTNode node = getNode().findChildByType(JSExtendedLanguagesTokenSetProvider.EXPRESSIONS, bracket);
    return node != null ? (JSExpression)node.getPsi() : null;
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSIndexedPropertyAccessExpression(this);
    }
    else {
      // Visitors of any other kind only get the generic element callback.
      visitor.visitElement(this);
    }
  }
}
