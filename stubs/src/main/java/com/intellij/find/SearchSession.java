// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.find;

import com.intellij.openapi.actionSystem.DataKey;
import org.jetbrains.annotations.NotNull;

/**
 * A search bar that is open: its component, and moving between the matches.
 */
public interface SearchSession {
  DataKey<SearchSession> KEY = DataKey.create("search.replace.session");

  @NotNull
  SearchReplaceComponent getComponent();

  boolean hasMatches();

  void searchForward();

  void searchBackward();

  void close();
}
