/*
 * A string leaf whose own text plays no part in matching: any STRING term belongs whatever it
 * holds, and every other element, null included, does not.
 */
package com.intellij.psi.css.impl.util.table;

import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssTerm;
import com.intellij.psi.css.impl.CssTermTypes;

import org.jetbrains.annotations.Nullable;

/**
 * A string value; any quoted string belongs to it.
 */
public class CssStringPropertyValue extends CssPropertyValueImpl {
  public CssStringPropertyValue(@Nullable String text) {
    super(text);
  }

  @Override
  public boolean isValueBelongs(@Nullable PsiElement element) {
    return element instanceof CssTerm && ((CssTerm)element).getTermType() == CssTermTypes.STRING;
  }
}
