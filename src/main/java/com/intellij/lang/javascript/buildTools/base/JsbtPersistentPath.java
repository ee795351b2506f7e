/*
 * Holds an ordered list of string ids and derives child paths from it, each one a new copy with
 * one id appended.
 */
package com.intellij.lang.javascript.buildTools.base;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JsbtPersistentPath {
  private final List<String> myIds;

  public JsbtPersistentPath(@NotNull List<String> ids) {
    myIds = ids;
  }

  @NotNull
  public List<String> getIds() {
    return myIds;
  }

  @NotNull
  public JsbtPersistentPath createChildPath(@NotNull String childId) {
    // Sized for the parent's ids plus the one child id, so the parent's list is never modified.
    final List<String> newIds = new ArrayList<>(myIds.size() + 1);
    newIds.addAll(myIds);
    newIds.add(childId);
    return new JsbtPersistentPath(newIds);
  }
}
