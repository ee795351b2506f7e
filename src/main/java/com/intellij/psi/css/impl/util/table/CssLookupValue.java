/*
 * Pairs either a completion lookup or a group type with a list of accepted term types, and
 * matching checks the element's term type against that list first.
 */
package com.intellij.psi.css.impl.util.table;

import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssTerm;
import com.intellij.psi.css.CssTermType;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A value completed through a lookup object (a length with its units, an angle...) that accepts
 * terms of the given types.
 */
public class CssLookupValue extends CssPropertyValueImpl {
  private final List<CssTermType> myTermTypes;

  public CssLookupValue(@Nullable Object lookup, @NotNull CssTermType... termTypes) {
    super(lookup);
    // Arrays.asList wraps the given array, so the list has a fixed size.
    myTermTypes = Arrays.asList(termTypes);
  }

  public CssLookupValue(@NotNull Type type, @NotNull CssTermType... termTypes) {
    super(type);
    myTermTypes = Arrays.asList(termTypes);
  }

  @NotNull
  public List<CssTermType> getTermTypes() {
    return myTermTypes;
  }

  @Override
  public boolean isValueBelongs(@Nullable PsiElement element) {
    if (element instanceof CssTerm && myTermTypes.contains(((CssTerm)element).getTermType())) {
      return true;
    }
    // Only a group falls back to the inherited check; a leaf matches by term type alone, and any
    // non-term element fails for it.
    return isGroup() && super.isValueBelongs(element);
  }
}
