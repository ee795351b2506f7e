package com.intellij.psi.css.inspections;

import com.intellij.psi.css.CssSelectorSuffix;
import com.intellij.psi.css.CssSelectorSuffixType;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;

import org.jetbrains.annotations.NotNull;

/**
 * Tells whether a class or id selector is used anywhere.
 */
public final class CssUnusedSymbolUtils {
  private CssUnusedSymbolUtils() {
  }

  /**
   * A class (or, when ids are checked, an id) selector that nothing in the scope refers to; other
   * suffixes never count as unused.
   */
  public static boolean isUnused(@NotNull CssSelectorSuffix suffix, @NotNull SearchScope scope, boolean checkIds) {
    CssSelectorSuffixType type = suffix.getType();
    // Class selectors always count; id selectors count only when checkIds is set. Any other suffix
    // is reported as used.
    if (type != CssSelectorSuffixType.CLASS && (type != CssSelectorSuffixType.ID || !checkIds)) return false;
    // findFirst stops at the first reference found.
    return ReferencesSearch.search(suffix, scope).findFirst() == null;
  }
}
