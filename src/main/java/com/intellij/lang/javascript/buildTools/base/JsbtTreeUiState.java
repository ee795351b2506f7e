/*
 * Collects selected and collapsed persistent paths as two mutable lists. The getters return the
 * live lists, so a caller's changes alter this state directly.
 */
package com.intellij.lang.javascript.buildTools.base;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JsbtTreeUiState {
  /**
   * Initial capacity 1 suits the common single-element case, and the list still grows as needed.
   */
  private final List<JsbtPersistentPath> mySelectedPaths = new ArrayList<>(1);
  private final List<JsbtPersistentPath> myCollapsedPaths = new ArrayList<>(1);

  public void addSelectedPath(@NotNull JsbtPersistentPath path) {
    mySelectedPaths.add(path);
  }

  public void addCollapsedPath(@NotNull JsbtPersistentPath path) {
    myCollapsedPaths.add(path);
  }

  @NotNull
  public List<JsbtPersistentPath> getSelectedPaths() {
    return mySelectedPaths;
  }

  @NotNull
  public List<JsbtPersistentPath> getCollapsedPaths() {
    return myCollapsedPaths;
  }
}
