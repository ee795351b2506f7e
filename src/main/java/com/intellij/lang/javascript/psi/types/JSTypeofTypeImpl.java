package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.util.Segment;
import com.intellij.psi.PsiElement;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The type of an expression, kept as the expression's range in its file (so it can be stored) and
 * evaluated when substituted.
 */
public class JSTypeofTypeImpl extends JSEvaluableTypeBase implements JSEvaluableType {

  /**
   * Only the text range is kept, not the element, so the type can be stored; the element is found
   * again from the range whenever it is needed.
   */
  public JSTypeofTypeImpl(@NotNull PsiElement expression, @NotNull JSTypeSource source) {
    super(source, expression.getTextRange());
  }

  public JSTypeofTypeImpl(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source, inputStream);
  }

  /**
   * Used by copyWithNewSource so the copy points at the same range under the new source.
   */
  private JSTypeofTypeImpl(@NotNull JSTypeSource source, @NotNull Segment range) {
    super(source, range);
  }

  /**
   * The type of the expression, widened as the type of a mutable variable initialized with it is
   * (literal types become their primitive types).
   */
  @NotNull
  public static JSType typeOfTypeWithWidening(@NotNull JSExpression expression, @NotNull JSTypeSource source) {
    return new JSWidenType(new JSTypeofTypeImpl(expression, source));
  }

  /**
   * "typeof x" text for the expression when it can be written in a type: a reference chain of
   * names, possibly starting with this (a.b.c, this.x). Null otherwise.
   */
  @Nullable
  public String getTypeofDesc(@NotNull PsiElement context) {
    // The range is looked up again; what sits there now may not be a reference at all.
    PsiElement element = findElementToProcess(myRange);
    if (element instanceof JSThisExpression) return "typeof this";
    if (!(element instanceof JSReferenceExpression)) return null;
    JSExpression qualifier = (JSExpression)element;
    // Walks the qualifiers down to the head of the chain; a single unnamed reference anywhere in
    // it rejects the whole text.
    while (qualifier instanceof JSReferenceExpression) {
      if (((JSReferenceExpression)qualifier).getReferenceName() == null) return null;
      qualifier = ((JSReferenceExpression)qualifier).getQualifier();
    }
    // The head must be a plain name (no qualifier) or this; any other head, e.g. a call as in
    // f().x, cannot follow typeof.
    if (qualifier != null && !(qualifier instanceof JSThisExpression)) return null;
    // The element's text is reused as it is, e.g. "typeof this.x".
    return "typeof " + element.getText();
  }

  @Override
  protected boolean isElementAcceptable(@NotNull PsiElement element) {
    // Only an expression found at the range can be evaluated.
    return element instanceof JSExpression;
  }

  @Override
  protected String getPrefix() {
    return "typeof";
  }

  @Override
  protected String getPostfix() {
    return "";
  }

  @Override
  @Nullable
  protected JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    PsiElement element = findElementToProcess(myRange);
    // A range that no longer holds an expression, or an expression with no known type, gives any,
    // so this never returns null.
    JSType type = element instanceof JSExpression ? JSResolveUtil.getExpressionJSType((JSExpression)element) : null;
    return type != null ? type : JSAnyType.get(getSource());
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSTypeofTypeImpl(source, myRange);
  }
}
