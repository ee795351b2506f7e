package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.NotNull;

/**
 * A part of the tree that holds a list of source elements.
 */
public interface JSStatementList extends JSElement {
  /**
   * Never null; a list without items gives an empty array.
   */
  @NotNull
  JSSourceElement[] getStatementListItems();
}
