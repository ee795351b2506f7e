package com.intellij.lang.javascript.ecmascript6.types;

/**
 * How hard the overload choice of a call checks its candidates.
 */
public enum OverloadStrictness {
  /**
   * Every candidate is checked against the arguments, even a single one, and only assignable ones
   * are kept.
   */
  FULL,
  /**
   * The checks stop as soon as one candidate is left: a single candidate, or a single one with the
   * right number of arguments, is taken unchecked.
   */
  UNIQUE,
  /**
   * Like UNIQUE, but the inferred return types of callback arguments are not checked, and all the
   * candidates that pass are kept; used while the callback's own types are being inferred.
   */
  NO_INFERRED_RETURN_TYPE_CHECK;

  /**
   * True only for FULL; UNIQUE and NO_INFERRED_RETURN_TYPE_CHECK both count as not full.
   */
  public boolean isFull() {
    return this == FULL;
  }
}
