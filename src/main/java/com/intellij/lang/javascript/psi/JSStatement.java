/*
 * Statements share one empty array. Each can insert another statement before or after itself, or
 * be replaced by one.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.util.IncorrectOperationException;

public interface JSStatement extends JSSourceElement {
  JSStatement[] EMPTY_ARRAY = new JSStatement[0];

  /**
   * Signals with IncorrectOperationException when the statement cannot be added at this place.
   */
  JSStatement addStatementBefore(JSStatement toAdd) throws IncorrectOperationException;

  JSStatement addStatementAfter(JSStatement toAdd) throws IncorrectOperationException;

  JSStatement replace(JSStatement with);
}
