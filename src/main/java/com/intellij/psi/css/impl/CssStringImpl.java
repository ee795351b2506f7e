/*
 * Quoted string element whose value is its text without the surrounding quotes, and whose
 * references come from the registered reference providers.
 */
package com.intellij.psi.css.impl;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.css.CssElementVisitor;
import com.intellij.psi.css.CssString;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;

import org.jetbrains.annotations.NotNull;

/**
 * A quoted string.
 */
public class CssStringImpl extends CssElementImpl implements CssString {
  CssStringImpl() {
    super(CssElementTypes.CSS_STRING);
  }

  @NotNull
  @Override
  public String getValue() {
    // Whitespace is trimmed first so that the quotes sit at the ends: the text 'a b' in single
    // quotes, followed by a space, gives a b.
    return StringUtil.unquoteString(getText().trim());
  }

  @NotNull
  @Override
  public PsiReference[] getReferences() {
    return ReferenceProvidersRegistry.getReferencesFromProviders(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof CssElementVisitor) {
      ((CssElementVisitor)visitor).visitCssString(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
