package com.intellij.psi.css.impl.util.table;

import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssTerm;
import com.intellij.psi.css.impl.CssTermTypes;

import org.jetbrains.annotations.Nullable;

/**
 * The family names of a font-family value; any identifier or string names a family.
 */
public class CssFontFamilyValue extends CssPropertyValueImpl {
  public CssFontFamilyValue() {
    super(Type.OR);
  }

  @Override
  public boolean isValueBelongs(@Nullable PsiElement element) {
    // There are no keyword children: any identifier or quoted string belongs, and anything that is
    // not a term never does.
    if (!(element instanceof CssTerm)) return false;
    return ((CssTerm)element).getTermType() == CssTermTypes.IDENT || ((CssTerm)element).getTermType() == CssTermTypes.STRING;
  }
}
