/*
 * Parses JavaScript numeric literal text into Java numbers. The floating-point path delegates to
 * JSStringUtil and turns any failure into null, rethrowing only in unit-test mode when asked. The
 * BigInt path classifies the literal kind, strips the sign, radix prefix, trailing suffix
 * character and underscores, then parses the digits in the matching radix.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.javascript.psi.JSLiteralExpressionKind;
import com.intellij.lang.javascript.psi.impl.JSLiteralExpressionImpl;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.text.StringUtil;

import java.math.BigInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSNumberParser {
  @Nullable
  public static Double tryParseNumericValue(@NotNull String value, boolean throwOnError) {
    try {
      return JSStringUtil.parseNumericValue(value);
    }
    catch (Exception e) {
      // Production callers always get null on failure; the exception escapes only when both the
      // flag and unit-test mode are set.
      if (throwOnError && ApplicationManager.getApplication().isUnitTestMode()) {
        throw e;
      }
    }
    return null;
  }

  @NotNull
  private static String getNumericLiteralText(@NotNull String text, JSLiteralExpressionKind kind) {
    if (!kind.isNumeric()) return text;

    String value;
    int endIndex = kind.isBigInteger() ? text.length() - 1 : text.length();
    if (kind.isBin() || kind.isHex() || kind == JSLiteralExpressionKind.OCT || kind == JSLiteralExpressionKind.OCT_BIGINT) {
      value = text.substring(2, endIndex);
    }
    else if (kind == JSLiteralExpressionKind.OBSOLETE_OCT) {
      value = text.substring(1, endIndex);
    }
    else {
      value = text.substring(0, endIndex);
    }
    return value;
  }

  @Nullable
  public static BigInteger tryParseBigInt(String valueText) {
    return tryParseBigInt(valueText, JSLiteralExpressionImpl.getNumericExpressionKind(valueText));
  }
  @Nullable
  public static BigInteger tryParseBigInt(String expressionText, JSLiteralExpressionKind kind) {
    // Non-BigInt kinds return null, so a plain "10" is not parsed here.
    if (!kind.isBigInteger()) return null;

    int radix = 10;
    if (kind.isHex()) radix = 16;
    if (kind.isOct()) radix = 8;
    if (kind.isBin()) radix = 2;

    // The sign is peeled off before prefix stripping and put back afterwards, for example
    // "-0b1_01n" becomes "-101" in radix 2, giving -5.
    String prefix = "";
    if (StringUtil.startsWithChar(expressionText, '-')) {
      expressionText = expressionText.substring(1);
      prefix = "-";
    }
    String numberValue = getNumericLiteralText(expressionText, kind);
    numberValue = prefix + StringUtil.replace(numberValue, "_", "");
    try {
      // Digits that do not fit the chosen radix give null instead of an exception.
      return new BigInteger(numberValue, radix);
    } catch (NumberFormatException ignored) {}

    return null;
  }
}
