/*
 * An argument list that can tell whether any of its arguments is a spread.
 */
package com.intellij.lang.javascript.psi;

public interface JSArgumentList extends JSArgumentsHolder {
  default boolean hasSpreadElement() {
    for (JSExpression argument : getArguments()) {
      // The first spread found ends the scan.
      if (argument instanceof JSSpreadExpression) return true;
    }
    return false;
  }
}
