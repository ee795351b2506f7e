package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.NotNull;

/**
 * The kinds of literals, with the base of numeric ones.
 */
public enum JSLiteralExpressionKind {
  /**
   * Each numeric base has a plain kind and a BIGINT kind; OBSOLETE_OCT has no BIGINT kind, so
   * toBigInt leaves it unchanged.
   */
  NULL, TRUE, FALSE, QUOTED, REGEXP, XML, TEMPLATE_NO_ARGS, TEMPLATE_WITH_ARGS, DEC, HEX, OCT, OBSOLETE_OCT, BIN, DEC_BIGINT, HEX_BIGINT, OCT_BIGINT, BIN_BIGINT, OTHER_NUMERIC, UNKNOWN;

  public boolean isNumeric() {
    // OTHER_NUMERIC counts as numeric but never as an integer or as any particular base.
    return this == DEC || this == HEX || this == OCT || this == OBSOLETE_OCT || this == BIN || this == OTHER_NUMERIC || isBigInteger();
  }

  public boolean isBigInteger() {
    return this == DEC_BIGINT || this == HEX_BIGINT || this == OCT_BIGINT || this == BIN_BIGINT;
  }

  /**
   * A number literal without fraction or exponent; big integers are told apart by isBigInteger.
   */
  public boolean isInteger() {
    return this == DEC || this == HEX || this == OCT || this == OBSOLETE_OCT || this == BIN;
  }

  public boolean isHex() {
    return this == HEX || this == HEX_BIGINT;
  }

  public boolean isOct() {
    // OBSOLETE_OCT counts as octal as well.
    return this == OCT || this == OBSOLETE_OCT || this == OCT_BIGINT;
  }

  public boolean isBin() {
    return this == BIN || this == BIN_BIGINT;
  }

  /**
   * The big integer kind with the same base; other kinds stay as they are.
   */
  @NotNull
  public JSLiteralExpressionKind toBigInt() {
    switch (this) {
      case DEC: return DEC_BIGINT;
      case HEX: return HEX_BIGINT;
      case OCT: return OCT_BIGINT;
      case BIN: return BIN_BIGINT;
      default: return this;
    }
  }
}
