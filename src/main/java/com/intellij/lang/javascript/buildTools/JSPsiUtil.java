/*
 * Static helpers for reading JavaScript PSI: they find the call behind a statement, read the value
 * of a quoted string literal, and take the first argument of a call as a string, a literal or an
 * object literal. Every helper accepts null and returns null when the shape does not match, so
 * callers can chain them without checking each step.
 */
package com.intellij.lang.javascript.buildTools;

import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the calls of build files ({@code grunt.registerTask('build', [...])}, {@code gulp.task('x', fn)}).
 */
public final class JSPsiUtil {
  /**
   * The class holds only static helpers, and the private constructor keeps it from being
   * instantiated.
   */
  private JSPsiUtil() {
  }

  /**
   * @return the call an element is, or the call of the expression statement it is
   */
  @Nullable
  public static JSCallExpression getCallExpression(@Nullable PsiElement element) {
    // A statement such as grunt.registerTask(...); wraps the call, so it is unwrapped first and
    // both the bare call and the statement form are accepted.
    if (element instanceof JSExpressionStatement) {
      element = ((JSExpressionStatement)element).getExpression();
    }
    // This is a loop rather than a single check, so nested parentheses such as ((foo())) are all
    // stripped before the call test.
    while (element instanceof JSParenthesizedExpression) {
      element = ((JSParenthesizedExpression)element).getInnerExpression();
    }
    return element instanceof JSCallExpression ? (JSCallExpression)element : null;
  }

  /**
   * @return the value of a string literal, or null if the expression is no string literal
   */
  @Nullable
  public static String getStringLiteralValue(@Nullable JSExpression expression) {
    // isQuotedLiteral limits the result to quoted literals, so an unquoted literal such as a
    // number gives null rather than its text.
    if (expression instanceof JSLiteralExpression && ((JSLiteralExpression)expression).isQuotedLiteral()) {
      return ((JSLiteralExpression)expression).getStringValue();
    }
    return null;
  }

  @Nullable
  private static JSExpression getFirstArgument(@Nullable JSArgumentList argumentList) {
    // A null list and a call with no arguments both give null, because getFirstElement returns
    // null for an empty array.
    return argumentList != null ? ArrayUtil.getFirstElement(argumentList.getArguments()) : null;
  }

  @Nullable
  public static JSLiteralExpression getFirstArgumentAsStringLiteral(@Nullable JSArgumentList argumentList) {
    JSExpression argument = getFirstArgument(argumentList);
    // The cast holds because getStringLiteralValue returns non-null only for a
    // JSLiteralExpression.
    return getStringLiteralValue(argument) != null ? (JSLiteralExpression)argument : null;
  }

  @Nullable
  public static String getFirstArgumentAsString(@Nullable JSArgumentList argumentList) {
    return getStringLiteralValue(getFirstArgument(argumentList));
  }

  @Nullable
  public static JSObjectLiteralExpression getFirstArgumentAsObjectLiteral(@Nullable JSArgumentList argumentList) {
    JSExpression argument = getFirstArgument(argumentList);
    return argument instanceof JSObjectLiteralExpression ? (JSObjectLiteralExpression)argument : null;
  }

  @Nullable
  public static JSProperty findPropertyByName(@Nullable JSObjectLiteralExpression objectLiteral, @Nullable String name) {
    // A null object literal or a null name gives null without calling findProperty.
    return objectLiteral != null && name != null ? objectLiteral.findProperty(name) : null;
  }
}
