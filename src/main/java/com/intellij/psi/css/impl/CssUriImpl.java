/*
 * Models a url(...) term, whose address may be a CSS string child, a raw URL token, or whatever
 * node follows the opening parenthesis. getValue and setValue both start from getValueElement.
 * setValue builds a fresh uri through CssElementFactory and copies its address node in; when
 * either side has no address, it swaps the whole term instead.
 */
package com.intellij.psi.css.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.css.CssElementFactory;
import com.intellij.psi.css.CssElementVisitor;
import com.intellij.psi.css.CssString;
import com.intellij.psi.css.CssUri;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * "url(...)": the address is a string or a raw URL token.
 */
public class CssUriImpl extends CssElementImpl implements CssUri {
  CssUriImpl() {
    super(CssElementTypes.CSS_URI);
  }

  /**
   * Checks in order for a string child, a URL token, and then the node right after the left
   * parenthesis. It returns null for empty parentheses such as url(), or when there is no left
   * parenthesis at all.
   */
  @Nullable
  @Override
  public PsiElement getValueElement() {
    CssString string = getChildOfType(CssString.class);
    if (string != null) return string;
    ASTNode url = findChildByType(CssElementTypes.CSS_URL);
    if (url != null) return url.getPsi();
    // an unparsed address makes an error element between the parentheses
    ASTNode lParen = findChildByType(CssElementTypes.CSS_LPAREN);
    ASTNode next = lParen != null ? lParen.getTreeNext() : null;
    return next != null && next.getElementType() != CssElementTypes.CSS_RPAREN ? next.getPsi() : null;
  }

  @NotNull
  @Override
  public String getValue() {
    PsiElement element = getValueElement();
    if (element instanceof CssString) return ((CssString)element).getValue();
    // A string child gives its own value. Any other node is trimmed and unquoted as text, so
    // quotes around a raw address are dropped. With no address the result is an empty string.
    return element != null ? StringUtil.unquoteString(element.getText().trim()) : "";
  }

  @Nullable
  @Override
  public PsiElement setValue(@NotNull String value) throws IncorrectOperationException {
    PsiElement element = getValueElement();
    CssUri newUri = CssElementFactory.getInstance(getProject()).createUri(value, getLanguage());
    PsiElement newValue = newUri.getValueElement();
    // Replacing only the address node keeps this term's own parentheses and its place in the tree.
    if (element != null && newValue != null) {
      return element.replace(newValue);
    }
    // When this term has no address, or the freshly made one has none, the whole term is replaced.
    // The address of the inserted term is returned, which may be null.
    return ((CssUri)replace(newUri)).getValueElement();
  }

  @NotNull
  @Override
  public PsiReference[] getReferences() {
    return ReferenceProvidersRegistry.getReferencesFromProviders(this);
  }

  /**
   * CSS visitors get visitCssUri; any other visitor sees a generic element.
   */
  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof CssElementVisitor) {
      ((CssElementVisitor)visitor).visitCssUri(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
