package com.intellij.psi.css;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A custom property set to a declaration block, "--name: { ... }", applied through @apply.
 */
public interface CssCustomMixin extends CssElement {
  @NotNull
  String getName();

  /**
   * May be null; callers must handle a mixin without a block.
   */
  @Nullable
  CssBlock getBlock();
}
