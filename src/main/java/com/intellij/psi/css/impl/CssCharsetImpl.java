/*
 * Represents an @charset rule whose name is read from its string child. It reports the CHARSET
 * context type, and CSS visitors receive it through the generic visitAtRule callback.
 */
package com.intellij.psi.css.impl;

import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.css.CssCharset;
import com.intellij.psi.css.CssElementVisitor;
import com.intellij.psi.css.CssString;
import com.intellij.psi.css.descriptor.CssContextType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * "@charset "name";".
 */
public class CssCharsetImpl extends CssElementImpl implements CssCharset {
  CssCharsetImpl() {
    super(CssElementTypes.CSS_CHARSET);
  }

  @Nullable
  @Override
  public String getCharsetName() {
    // Uses the first CssString child; null when the rule has no string, as in a partly typed
    // "@charset ;".
    CssString string = getChildOfType(CssString.class);
    return string != null ? string.getValue() : null;
  }

  @NotNull
  @Override
  public CssContextType getType() {
    return CssContextType.CHARSET;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // CSS visitors get visitAtRule, not a charset-specific callback.
    if (visitor instanceof CssElementVisitor) {
      ((CssElementVisitor)visitor).visitAtRule(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
