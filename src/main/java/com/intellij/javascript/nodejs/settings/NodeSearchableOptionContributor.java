/*
 * Makes settings search match the Node.js settings page (id settings.nodejs) when the user types
 * either "nodejs" or "yarn".
 */
package com.intellij.javascript.nodejs.settings;

import com.intellij.ide.ui.search.SearchableOptionContributor;
import com.intellij.ide.ui.search.SearchableOptionProcessor;
import com.intellij.lang.javascript.JSBundle;

import org.jetbrains.annotations.NotNull;

public class NodeSearchableOptionContributor extends SearchableOptionContributor {
  @Override
  public void processOptions(@NotNull SearchableOptionProcessor processor) {
    processor.addOptions("nodejs", null, "nodejs", "settings.nodejs",
                         JSBundle.message("settings.nodejs.name"), false);
    // Both entries share the page id and display name and differ only in the search word and its
    // hit text.
    processor.addOptions("yarn", null, "yarn", "settings.nodejs",
                         JSBundle.message("settings.nodejs.name"), false);

  }
}
