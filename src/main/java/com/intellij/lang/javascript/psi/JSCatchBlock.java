/*
 * Declares a catch block: its optional parameter, a flag for whether one is written, an
 * initializer owner and the body statement.
 */
package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

public interface JSCatchBlock extends JSElement {
  @Nullable
  JSParameter getParameter();

  @Nullable
  JSInitializerOwner getInitializerOwner();

  boolean hasParameter();

  @Nullable
  JSStatement getStatement();
}
