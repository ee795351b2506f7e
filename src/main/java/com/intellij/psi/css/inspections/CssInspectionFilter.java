package com.intellij.psi.css.inspections;

import com.intellij.lang.LanguageExtension;
import com.intellij.psi.css.CssTermList;

import org.jetbrains.annotations.Nullable;

/**
 * Lets a stylesheet dialect keep values of its own syntax (variables, expressions) from being
 * checked against the CSS scheme.
 */
public class CssInspectionFilter {
  /**
   * Looked up per language; a dialect registers a subclass that overrides the check.
   */
  public static final LanguageExtension<CssInspectionFilter> INSTANCE = new LanguageExtension<>("com.intellij.css.inspectionFilter");

  /**
   * Plain CSS checks every value.
   */
  public boolean isValueShouldBeValidatedWithCssScheme(@Nullable CssTermList value) {
    // A null value is validated too.
    return true;
  }
}
