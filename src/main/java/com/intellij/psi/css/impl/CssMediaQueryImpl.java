/*
 * PSI for a single media query. The media type element is picked from the leading run of
 * identifiers, with a "not" or "only" modifier skipped. getMediaType maps that element's text
 * through CssMediaType.fromString, and getExpressions reads the children of the expression list.
 */
package com.intellij.psi.css.impl;

import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssMediaExpression;
import com.intellij.psi.css.CssMediaQuery;
import com.intellij.psi.css.descriptor.CssMediaType;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CssMediaQueryImpl extends CssElementImpl implements CssMediaQuery {
  CssMediaQueryImpl() {
    super(CssElementTypes.CSS_MEDIA_QUERY);
  }

  @Nullable
  public PsiElement getMediaTypeElement() {
    final List<PsiElement> identifiers = new ArrayList<>();
    PsiElement child = getFirstChild();
    // Gathers consecutive identifier leaves starting at the first child, skipping whitespace
    // between them; a first child that is not an identifier leaf yields nothing.
    while (child instanceof LeafElement && ((LeafElement)child).getElementType() == CssElementTypes.CSS_IDENT) {
      identifiers.add(child);
      child = PsiTreeUtil.nextVisibleLeaf(child);
    }

    if (identifiers.isEmpty()) return null;

    final PsiElement first = identifiers.get(0);
    if (identifiers.size() == 1) return first;

    final String elementText = first.getText();
    // "not screen" yields the "screen" element; the match is case-sensitive, so "NOT" is not
    // treated as a modifier.
    if ("not".equals(elementText) || "only".equals(elementText)) {
      return identifiers.get(1);
    }

    return first;
  }

  @Override
  @Nullable
  public CssMediaType getMediaType() {
    final PsiElement element = getMediaTypeElement();
    return element != null ? CssMediaType.fromString(element.getText()) : null;
  }

  @NotNull
  public CssMediaExpression[] getExpressions() {
    final PsiElement expressionList = findPsiChildByType(CssElementTypes.CSS_MEDIA_EXPRESSION_LIST);
    // getChildrenOfType gives null when the list is absent or has no matching children, so both
    // cases fall back to an empty array.
    final CssMediaExpression[] result = PsiTreeUtil.getChildrenOfType(expressionList, CssMediaExpression.class);
    return ObjectUtils.notNull(result, CssMediaExpression.EMPTY_ARRAY);
  }
}
