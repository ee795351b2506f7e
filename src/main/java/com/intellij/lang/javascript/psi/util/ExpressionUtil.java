/*
 * Evaluates an expression tree when every operand it needs is known: computeConstantExpression
 * recurses through parentheses, literals, names looked up in the given map, prefix, binary and
 * conditional expressions, and hands the arithmetic to computeUnary and computeBinary. Those
 * convert operands with toBoolean, toNumber, toInt32 and toStringValue. A null from any operand
 * that is needed makes the whole result null.
 */
package com.intellij.lang.javascript.psi.util;

import com.intellij.lang.javascript.JSNumberParser;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.psi.tree.IElementType;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Folds constant expressions: literals and the operators over them. Numbers come out as Double,
 * strings as String, booleans as Boolean; null when the value is not a known constant.
 */
public final class ExpressionUtil {
  private ExpressionUtil() {
  }

  @Nullable
  public static Object computeConstantExpression(@Nullable JSExpression expression) {
    // With an empty map no names are known, so any reference gives null.
    return computeConstantExpression(expression, Collections.emptyMap());
  }

  /**
   * @param knownValues the values of names the expression may refer to (e.g. the enum members
   *                    computed so far), by name
   */
  @Nullable
  public static Object computeConstantExpression(@Nullable JSExpression expression, @Nullable Map<String, Object> knownValues) {
    if (expression == null) return null;
    if (expression instanceof JSParenthesizedExpression) {
      return computeConstantExpression(((JSParenthesizedExpression)expression).getInnerExpression(), knownValues);
    }
    if (expression instanceof JSLiteralExpression) {
      return getLiteralValue((JSLiteralExpression)expression);
    }
    if (expression instanceof JSReferenceExpression) {
      if (knownValues == null) return null;
      JSReferenceExpression reference = (JSReferenceExpression)expression;
      String name = reference.getReferenceName();
      if (name == null) return null;
      // An unqualified name takes its map value, null when absent; a qualified one is looked up by
      // its last name only if the map holds it. With {A: 1.0}, A and E.A both give 1.0, and E.B
      // gives null.
      return reference.getQualifier() == null || knownValues.containsKey(name) ? knownValues.get(name) : null;
    }
    if (expression instanceof JSPrefixExpression) {
      JSPrefixExpression prefix = (JSPrefixExpression)expression;
      Object operand = computeConstantExpression(prefix.getExpression(), knownValues);
      return operand == null ? null : computeUnary(prefix.getOperationSign(), operand);
    }
    if (expression instanceof JSBinaryExpression) {
      JSBinaryExpression binary = (JSBinaryExpression)expression;
      IElementType sign = binary.getOperationSign();
      Object left = computeConstantExpression(binary.getLOperand(), knownValues);
      if (left == null) return null;
      // && returns the left value itself when it is falsy, without needing the right side: 0 && x
      // gives 0.0 even when x is unknown.
      if (sign == JSTokenTypes.ANDAND) return toBoolean(left) ? computeConstantExpression(binary.getROperand(), knownValues) : left;
      // || stops at a truthy left value: "a" || x gives "a".
      if (sign == JSTokenTypes.OROR) return toBoolean(left) ? left : computeConstantExpression(binary.getROperand(), knownValues);
      Object right = computeConstantExpression(binary.getROperand(), knownValues);
      return right == null ? null : computeBinary(sign, left, right);
    }
    if (expression instanceof JSConditionalExpression) {
      JSConditionalExpression conditional = (JSConditionalExpression)expression;
      Object condition = computeConstantExpression(conditional.getCondition(), knownValues);
      if (condition == null) return null;
      // Only the chosen branch is folded, so the other branch may be unknown.
      return computeConstantExpression(toBoolean(condition) ? conditional.getThen() : conditional.getElse(), knownValues);
    }
    return null;
  }

  @Nullable
  private static Object getLiteralValue(@NotNull JSLiteralExpression literal) {
    if (literal.isBooleanLiteral()) return Boolean.valueOf(literal.getText());
    if (literal.isNumericLiteral()) {
      // BigInt literals give null.
      return literal.isBigInteger() ? null : JSNumberParser.tryParseNumericValue(literal.getText(), false);
    }
    if (literal.isQuotedLiteral()) return literal.getStringValue();
    // Any other literal, null or a regular expression for instance, gives null and so is not a
    // constant here.
    return null;
  }

  @Nullable
  private static Object computeUnary(@Nullable IElementType sign, @NotNull Object operand) {
    // ! applies to any operand; the other signs need a number.
    if (sign == JSTokenTypes.EXCL) return !toBoolean(operand);
    Double number = toNumber(operand);
    if (number == null) return null;
    if (sign == JSTokenTypes.MINUS) return -number;
    if (sign == JSTokenTypes.PLUS) return number;
    // ~ works on the 32-bit integer: ~5 gives -6.0.
    if (sign == JSTokenTypes.TILDE) return (double)~toInt32(number);
    return null;
  }

  @Nullable
  private static Object computeBinary(@Nullable IElementType sign, @NotNull Object left, @NotNull Object right) {
    // Concatenation wins when either side is a string: "a" + 1.0 gives "a1", using toStringValue
    // for the number.
    if (sign == JSTokenTypes.PLUS && (left instanceof String || right instanceof String)) {
      return toStringValue(left) + toStringValue(right);
    }
    if (sign == JSTokenTypes.EQEQEQ || sign == JSTokenTypes.NEQEQ) {
      // Strict equality needs the same Java class: 1 === "1" compares a Double with a String and
      // gives false.
      boolean equal = left.getClass() == right.getClass() && left.equals(right);
      return sign == JSTokenTypes.EQEQEQ == equal;
    }
    if (sign == JSTokenTypes.EQEQ || sign == JSTokenTypes.NE) {
      boolean equal;
      if (left.getClass() == right.getClass()) {
        equal = left.equals(right);
      }
      else {
        // Mixed kinds are compared as numbers: "1" == 1 and true == 1 both give true.
        Double l = toNumber(left);
        Double r = toNumber(right);
        equal = l != null && l.equals(r);
      }
      return sign == JSTokenTypes.EQEQ == equal;
    }
    // Two strings are ordered by String.compareTo, char by char: "10" < "9" gives true. Other
    // operators on two strings fall through to the number conversion: "6" - "2" gives 4.0.
    if (left instanceof String && right instanceof String) {
      int compare = ((String)left).compareTo((String)right);
      if (sign == JSTokenTypes.LT) return compare < 0;
      if (sign == JSTokenTypes.GT) return compare > 0;
      if (sign == JSTokenTypes.LE) return compare <= 0;
      if (sign == JSTokenTypes.GE) return compare >= 0;
    }
    Double l = toNumber(left);
    Double r = toNumber(right);
    if (l == null || r == null) return null;
    if (sign == JSTokenTypes.PLUS) return l + r;
    if (sign == JSTokenTypes.MINUS) return l - r;
    if (sign == JSTokenTypes.MULT) return l * r;
    // Division and remainder follow Java double arithmetic: 1 / 0 gives Infinity.
    if (sign == JSTokenTypes.DIV) return l / r;
    if (sign == JSTokenTypes.PERC) return l % r;
    if (sign == JSTokenTypes.MULTMULT) return Math.pow(l, r);
    if (sign == JSTokenTypes.LT) return l < r;
    if (sign == JSTokenTypes.GT) return l > r;
    if (sign == JSTokenTypes.LE) return l <= r;
    if (sign == JSTokenTypes.GE) return l >= r;
    if (sign == JSTokenTypes.AND) return (double)(toInt32(l) & toInt32(r));
    if (sign == JSTokenTypes.OR) return (double)(toInt32(l) | toInt32(r));
    if (sign == JSTokenTypes.XOR) return (double)(toInt32(l) ^ toInt32(r));
    // Shift counts keep their low five bits: 1 << 33 shifts by 1 and gives 2.0.
    if (sign == JSTokenTypes.LTLT) return (double)(toInt32(l) << (toInt32(r) & 0x1f));
    if (sign == JSTokenTypes.GTGT) return (double)(toInt32(l) >> (toInt32(r) & 0x1f));
    // The left side is widened to an unsigned 32-bit value in a long, so -1 >>> 0 gives
    // 4294967295.0.
    if (sign == JSTokenTypes.GTGTGT) return (double)((toInt32(l) & 0xffffffffL) >>> (toInt32(r) & 0x1f));
    return null;
  }

  private static boolean toBoolean(@NotNull Object value) {
    if (value instanceof Boolean) return (Boolean)value;
    if (value instanceof String) return !((String)value).isEmpty();
    if (value instanceof Number) {
      double d = ((Number)value).doubleValue();
      // 0 and NaN are falsy, every other number truthy.
      return d != 0 && !Double.isNaN(d);
    }
    return true;
  }

  @Nullable
  private static Double toNumber(@NotNull Object value) {
    if (value instanceof Number) return ((Number)value).doubleValue();
    if (value instanceof Boolean) return (Boolean)value ? 1.0 : 0.0;
    if (value instanceof String) {
      String text = ((String)value).trim();
      // Blank strings convert to 0.0 and text that does not parse to NaN: " 12 " gives 12.0, "abc"
      // gives NaN.
      if (text.isEmpty()) return 0.0;
      try {
        return Double.parseDouble(text);
      }
      catch (NumberFormatException e) {
        return Double.NaN;
      }
    }
    return null;
  }

  private static int toInt32(double value) {
    // NaN and infinities become 0.
    if (Double.isNaN(value) || Double.isInfinite(value)) return 0;
    // Going through long keeps the low 32 bits for whole values in long range: 4294967297.0
    // becomes 1.
    return (int)(long)value;
  }

  @NotNull
  private static String toStringValue(@NotNull Object value) {
    if (value instanceof Double) {
      double d = (Double)value;
      // Whole numbers below 1e21 in size are written without a fraction, 3.0 as "3"; others keep
      // String.valueOf, so 1.5 stays "1.5".
      if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e21) return String.valueOf((long)d);
    }
    return String.valueOf(value);
  }
}
