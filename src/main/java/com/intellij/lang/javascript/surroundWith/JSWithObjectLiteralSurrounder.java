/*
 * Surrounds an expression, or a run of object properties, with a new object literal and returns
 * the range of a property name for the caller to select. An expression becomes the value of a
 * placeholder property. Selected properties are gathered into one literal that becomes the first
 * property's value, and the others are deleted. Selections touching a shorthand ES6 property are
 * rejected.
 */
package com.intellij.lang.javascript.surroundWith;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.surroundWith.Surrounder;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSWithObjectLiteralSurrounder implements Surrounder {
  public String getTemplateDescription() {
    return JSBundle.message("javascript.surround.with.object.literal");
  }

  public boolean isApplicable(@NotNull PsiElement[] elements) {
    // The selection is rejected when any element, or any element's parent, is a shorthand property
    // such as `x` in `{x}`.
    return Arrays.stream(elements).noneMatch(e -> {
      return isShorthanded(e) || isShorthanded(e.getParent());
    });
  }

  private static boolean isShorthanded(PsiElement parent) {
    return parent instanceof ES6Property && ((ES6Property)parent).isShorthanded();
  }

  @Nullable
  public TextRange surroundElements(@NotNull final Project project,
                                    @NotNull final Editor editor,
                                    @NotNull final PsiElement[] elements) throws IncorrectOperationException {
    PsiElement source = elements[0];
    // A selected expression statement is unwrapped to its expression, so both forms take the first
    // branch.
    if (source instanceof JSExpressionStatement) source = ((JSExpressionStatement)source).getExpression();
    if (source instanceof JSExpression) {
      JSExpression expr = (JSExpression) source;
      // For `a + b` this builds `{ \nproperty: a + b\n}`, parsed with the original expression as
      // context, and the result replaces that expression in its parent.
      ASTNode parenthExprNode = JSChangeUtil.createExpressionWithContext("{ \nproperty: " + expr.getText() + "\n}", expr);
      expr.getNode().getTreeParent().replaceChild(expr.getNode(), parenthExprNode);
      ASTNode propertyNode = parenthExprNode.findChildByType(JSExtendedLanguagesTokenSetProvider.PROPERTIES);
      assert propertyNode != null;
      ASTNode propertyIdentifier = propertyNode.findChildByType(JSKeywordSets.IDENTIFIER_TOKENS_SET);
      assert propertyIdentifier != null;
      // The range of the placeholder name `property` is returned.
      return propertyIdentifier.getTextRange();
    } else {
      // Otherwise every element is taken to be a JSProperty, with the first and last bounding a
      // run of siblings.
      assert source instanceof JSProperty;
      final JSProperty firstProperty = (JSProperty)elements[0];
      final JSProperty lastProperty = (JSProperty)elements[elements.length - 1];

      // This text is captured before any deletion. It runs from the first property's start to the
      // last one's end, including separators, e.g. `a: 1, b: 2`.
      final String propertiesText =
        firstProperty.getContainingFile().getText().substring(firstProperty.getTextRange().getStartOffset(), lastProperty.getTextRange().getEndOffset());

      // Everything after the first property through the last is deleted, leaving only the first
      // property. A single selected property needs no deletion.
      if (firstProperty != lastProperty) {
        final PsiElement parent = firstProperty.getParent();
        parent.deleteChildRange(firstProperty.getNextSibling(), lastProperty);
      }

      final ASTNode parenthExprNode = JSChangeUtil.createExpressionWithContext("{ \n" + propertiesText + "\n}", firstProperty);
      final JSExpression value = firstProperty.getValue();
      assert value != null;
      // The first property's value is replaced by the new literal, so `a: 1, b: 2` becomes `a: {
      // \na: 1, b: 2\n}`.
      value.replace(parenthExprNode.getPsi());

      final PsiElement propertyIdentifier = firstProperty.getNameIdentifier();

      assert propertyIdentifier != null;
      return propertyIdentifier.getTextRange();
    }

  }
}
