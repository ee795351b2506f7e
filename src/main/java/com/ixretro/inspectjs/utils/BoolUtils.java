package com.ixretro.inspectjs.utils;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiUtilCore;

import org.jetbrains.annotations.Nullable;

/**
 * Tells whether an expression always yields a boolean.
 */
public final class BoolUtils {
  private BoolUtils() {
  }

  /**
   * True for the literals true and false, a negation, a comparison, a logical operator over two
   * boolean operands, or an expression whose evaluated type is boolean. With allowNullable a type
   * such as boolean | null also counts; without it the type must be boolean alone.
   */
  public static boolean isBoolean(@Nullable JSExpression expression, boolean allowNullable) {
    if (expression == null) return false;
    if (expression instanceof JSParenthesizedExpression) {
      // Parentheses are looked through: "(a < b)" counts like "a < b".
      return isBoolean(((JSParenthesizedExpression)expression).getInnerExpression(), allowNullable);
    }
    if (expression instanceof JSLiteralExpression) {
      // Only the tokens true and false; literals such as 0 or "" are not boolean.
      return JSTokenTypes.BOOLEAN_LITERALS.contains(PsiUtilCore.getElementType(expression.getFirstChild()));
    }
    if (expression instanceof JSPrefixExpression) {
      // "!x" always yields a boolean; other prefix operators such as "-" or "typeof" give false.
      return ((JSPrefixExpression)expression).getOperationSign() == JSTokenTypes.EXCL;
    }
    if (expression instanceof JSBinaryExpression) {
      final JSBinaryExpression binary = (JSBinaryExpression)expression;
      final IElementType sign = binary.getOperationSign();
      // Comparisons, instanceof and in always yield a boolean, whatever their operands.
      if (JSTokenTypes.EQUALITY_OPERATIONS.contains(sign) || JSTokenTypes.RELATIONAL_OPERATIONS.contains(sign) ||
          sign == JSTokenTypes.INSTANCEOF_KEYWORD || sign == JSTokenTypes.IN_KEYWORD) {
        return true;
      }
      // "a && b" and "a || b" yield one of their operands, so they are boolean only when both are.
      if (sign == JSTokenTypes.ANDAND || sign == JSTokenTypes.OROR) {
        return isBoolean(binary.getLOperand(), allowNullable) && isBoolean(binary.getROperand(), allowNullable);
      }
      // Any other binary operator gives false without consulting the inferred type.
      return false;
    }
    // Anything else is judged by its inferred type; an unknown (null) type gives false.
    return isBooleanType(JSResolveUtil.getExpressionJSType(expression), allowNullable);
  }

  private static boolean isBooleanType(@Nullable JSType type, boolean allowNullable) {
    if (type instanceof JSBooleanType) return true;
    if (!(type instanceof JSUnionType)) return false;
    boolean hasBoolean = false;
    // For boolean | null: true with allowNullable, false without. A union of only null and
    // undefined gives false because no member is boolean.
    for (JSType member : ((JSUnionType)type).getTypes()) {
      if (member instanceof JSBooleanType) {
        hasBoolean = true;
      }
      else if (!allowNullable || !(member instanceof JSNullType || member instanceof JSUndefinedType || member instanceof JSVoidType)) {
        return false;
      }
    }
    return hasBoolean;
  }
}
