package com.intellij.lang.javascript.formatter.blocks.alignment;

import com.intellij.formatting.Alignment;
import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the alignment of a child block by its node. A factory is shared by the blocks it is
 * passed to, so children of different nodes can be aligned with each other; it is asked about the
 * children in document order.
 */
public interface ASTNodeBasedAlignmentFactory {
  /**
   * Null leaves the child unaligned. Factories may keep state between calls, so the call order
   * matters.
   */
  @Nullable
  Alignment getAlignment(@NotNull ASTNode child);
}
