/*
 * Decides whether a JavaScript or TypeScript expression may stand as an assignment target. The
 * public entry starts a recursive check at top level; parentheses and TypeScript casts unwrap into
 * their inner expression with the top-level flag cleared, so bare array and object literals count
 * only when unwrapped.
 */
package com.intellij.lang.javascript.psi.util;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSInheritedLanguagesHelper;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCastExpression;

public class AnalysisUtils {

  public static boolean isLHSExpression(final JSExpression expr) {
    return isLHSExpression(expr, true);
  }

  private static boolean isLHSExpression(JSExpression expr, final boolean isTopLevel) {
    // A definition is unwrapped first, so every check below sees the expression it defines.
    if (expr instanceof JSDefinitionExpression) {
      expr = ((JSDefinitionExpression)expr).getExpression();
    }

    if (expr instanceof JSReferenceExpression) {
      return true;
    } else if (expr instanceof JSParenthesizedExpression) {
      return isLHSExpression(((JSParenthesizedExpression)expr).getInnerExpression(), false);
    } else if (expr instanceof JSIndexedPropertyAccessExpression) {
      return true;
    } else if (expr instanceof JSDestructuringContainer) {
      return true;
    } else if (isTopLevel && (expr instanceof JSArrayLiteralExpression || expr instanceof JSObjectLiteralExpression)) {
      return true;
    } else if (expr != null && JSInheritedLanguagesHelper.isLHSExpression(expr)) {
      return true;
    } else if (expr instanceof JSPrefixExpression && ((JSPrefixExpression) expr).getOperationSign() == JSTokenTypes.AWAIT_KEYWORD) {
      return true;
    } else if (expr instanceof TypeScriptCastExpression) {
      // Like parentheses, a cast counts as a target only if its operand does, judged as nested.
      return isLHSExpression(((TypeScriptCastExpression)expr).getExpression(), false);
    }

    return false;
  }
}
