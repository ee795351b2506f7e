package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.NotNull;

/**
 * Something that holds the arguments of a call.
 */
public interface JSArgumentsHolder extends JSElement {
  /**
   * Never null; a call without arguments gives an empty array.
   */
  @NotNull
  JSExpression[] getArguments();
}
