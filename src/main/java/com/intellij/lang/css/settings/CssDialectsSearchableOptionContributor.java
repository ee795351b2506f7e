/*
 * Registers each available CSS dialect's display name as a search term leading to the Style Sheets
 * Dialects settings page, with one fixed set of general CSS words also pointing at that page.
 */
package com.intellij.lang.css.settings;

import com.intellij.ide.ui.search.SearchableOptionContributor;
import com.intellij.ide.ui.search.SearchableOptionProcessor;
import com.intellij.lang.css.CssDialect;

import org.jetbrains.annotations.NotNull;

public class CssDialectsSearchableOptionContributor extends SearchableOptionContributor {
  @Override
  public void processOptions(@NotNull SearchableOptionProcessor processor) {
    for (CssDialect dialect : CssDialect.getAvailableDialects()) {
      String name = dialect.getDisplayName();
      processor.addOptions(name, null, "Style Sheets Dialects", "settings.css.dialects", null, false);
    }
    // This entry is added once after the loop, so the page can be found by these general words
    // even when no dialect is available.
    processor.addOptions("CSS stylesheets style sheets", null, "Style Sheets Dialects", "settings.css.dialects", null, false);
  }
}
