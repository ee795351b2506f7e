package com.intellij.psi.css.impl;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * The type of "/* ... *&#47;" comments; its tokens become comment leaves.
 */
public class CssCommentElementTypeImpl extends CssElementTypeImpl {
  /**
   * Only its class tells it apart from CssElementTypeImpl.
   */
  public CssCommentElementTypeImpl(@NonNls @NotNull String debugName) {
    super(debugName);
  }
}
