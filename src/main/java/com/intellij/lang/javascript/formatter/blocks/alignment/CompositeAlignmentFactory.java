package com.intellij.lang.javascript.formatter.blocks.alignment;

import com.intellij.formatting.Alignment;
import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks the factories in order; the first alignment given wins. Every factory sees every child, so
 * each keeps track of its own groups.
 */
public class CompositeAlignmentFactory implements ASTNodeBasedAlignmentFactory {
  private final ASTNodeBasedAlignmentFactory[] myFactories;

  /**
   * An empty list of factories gives no alignment to any child.
   */
  public CompositeAlignmentFactory(ASTNodeBasedAlignmentFactory @NotNull ... factories) {
    myFactories = factories;
  }

  @Nullable
  @Override
  public Alignment getAlignment(@NotNull ASTNode child) {
    Alignment result = null;
    // The loop doesn't stop at the first hit, so later factories still see every child and keep
    // their groups in step; earlier factories in the array take priority.
    for (ASTNodeBasedAlignmentFactory factory : myFactories) {
      Alignment alignment = factory.getAlignment(child);
      if (result == null) result = alignment;
    }
    return result;
  }
}
