package com.intellij.lang.javascript;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Token and node type inside documentation comments; editor handlers tell comment content from
 * code by this class.
 */
public class JSDocElementType extends JSElementType {
  /**
   * The debug name gets the "JS:" prefix that JSElementType adds.
   */
  public JSDocElementType(@NonNls @NotNull String debugName) {
    super(debugName);
  }
}
