/*
 * Lists the elements of an array literal as its expression children in written order, and appends
 * a new element after the last one with a comma between them. getExpressionStream is public and
 * static, so other elements can list their children of chosen types the same way.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.IncorrectOperationException;

import java.util.Arrays;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * An array literal; a hole between two commas is an empty expression.
 */
public class JSArrayLiteralExpressionImpl extends JSExpressionImpl implements JSArrayLiteralExpression {
  public JSArrayLiteralExpressionImpl(final IElementType elementType) {
    super(elementType);
  }

  @Override
  @NotNull
  public JSExpression[] getExpressions() {
    // Children are filtered by type, so commas and brackets never appear in the array.
    return getExpressionStream(this, JSExtendedLanguagesTokenSetProvider.EXPRESSIONS).toArray(JSExpression[]::new);
  }

  /**
   * The children of the element whose types are in the set, in the order they are written.
   */
  @NotNull
  public static Stream<PsiElement> getExpressionStream(@NotNull final PsiElement element, @NotNull final TokenSet types) {
    return Arrays.stream(element.getNode().getChildren(types)).map(ASTNode::getPsi);
  }

  @Override
  public PsiElement add(@NotNull final PsiElement element) throws IncorrectOperationException {
    final JSExpression[] expressions = getExpressions();
    if (element instanceof JSExpression && expressions.length > 0) {
      // super.addAfter is called directly, so the comma is added here; adding 3 to "[1, 2]" puts
      // it after 2, and the comma step then works between 2 and the new element.
      final PsiElement added = super.addAfter(element, expressions[expressions.length - 1]);
      JSChangeUtil.addCommaIfNeeded(added, expressions[expressions.length - 1]);
      return added;
    }
    // With no elements yet, or a non-expression to add, it goes after the first child and no comma
    // is added.
    return super.addAfter(element, getFirstChild());
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSArrayLiteralExpression(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
