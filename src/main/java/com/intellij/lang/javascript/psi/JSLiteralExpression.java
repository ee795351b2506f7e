/*
 * A literal expression whose kind checks all call getExpressionKind and test the result. Each
 * check passes false, except isBigInteger, which asks for the exact numeric kind.
 */
package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSLiteralExpression extends JSExpression, JSImplicitElementProvider {
  @Nullable
  Object getValue();

  @Nullable
  String getStringValue();

  @Nullable
  String getSignificantValue();

  @Nullable
  String getValueAsPropertyName();

  @NotNull
  JSLiteralExpressionKind getExpressionKind(boolean computeExactNumericKind);

  default boolean isQuotedLiteral() {
    return isQuotedLiteral(getExpressionKind(false));
  }

  default boolean isStringLiteral() {
    // Adds TEMPLATE_WITH_ARGS to the quoted kinds, so a template with substitutions counts as a
    // string even though it is not quoted.
    return isQuotedLiteral() || getExpressionKind(false) == JSLiteralExpressionKind.TEMPLATE_WITH_ARGS;
  }

  default boolean isNumericLiteral() {
    return getExpressionKind(false).isNumeric();
  }

  /**
   * Passes true, unlike the other checks, so the kind tested is the exact numeric one before
   * isBigInteger looks for the four big integer kinds.
   */
  default boolean isBigInteger() {
    return getExpressionKind(true).isBigInteger();
  }

  default boolean isBooleanLiteral() {
    final JSLiteralExpressionKind kind = getExpressionKind(false);
    // Only TRUE and FALSE count; NULL is checked separately by isNullLiteral.
    return kind == JSLiteralExpressionKind.TRUE || kind == JSLiteralExpressionKind.FALSE;
  }

  default boolean isNullLiteral() {
    return getExpressionKind(false) == JSLiteralExpressionKind.NULL;
  }

  default boolean isRegExpLiteral() {
    return getExpressionKind(false) == JSLiteralExpressionKind.REGEXP;
  }

  /**
   * Whether a literal of the kind is a string written in quotes or back quotes without substitutions.
   */
  static boolean isQuotedLiteral(@NotNull JSLiteralExpressionKind kind) {
    // TEMPLATE_WITH_ARGS is left out here, and isStringLiteral adds it back.
    return kind == JSLiteralExpressionKind.QUOTED || kind == JSLiteralExpressionKind.TEMPLATE_NO_ARGS;
  }
}
