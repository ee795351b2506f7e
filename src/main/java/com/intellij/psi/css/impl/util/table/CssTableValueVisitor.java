package com.intellij.psi.css.impl.util.table;

import org.jetbrains.annotations.NotNull;

/**
 * Visits nodes of a property value tree.
 */
public interface CssTableValueVisitor<V extends CssTableValue> {
  void visit(@NotNull V value);

  /**
   * Visits a node and then, through their own accept, every node below it.
   */
  class Recursive<V extends CssTableValue> implements CssTableValueVisitor<V> {
    @Override
    public void visit(@NotNull V value) {
      visitValue(value);
      // Pre-order: the node is handled before its children, and each child comes back in through
      // accept, which calls visit again.
      for (Object child : value.getChildren()) {
        ((CssTableValue)child).accept(this);
      }
    }

    /**
     * Does nothing by default. It is package-private, so only subclasses in this package can
     * override it.
     */
    void visitValue(@NotNull V value) {
    }
  }
}
