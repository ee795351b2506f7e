/*
 * Decides whether an expression may have side effects with a recursive tree walk that stops
 * checking at the first node hasSideEffect accepts and never enters function or class nodes. The
 * shared flag is a one-element array because the anonymous visitor can only capture effectively
 * final locals.
 */
package com.intellij.lang.javascript.psi.util;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSPostfixExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSYieldExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

/**
 * Tells whether evaluating an expression may change anything: calls (including new), assignments,
 * increments, delete, yield and await may; reading names, literals and
 * operators over them do not. Functions and classes defined inside are not run, so their bodies
 * do not count.
 */
public final class SideEffectChecker {
  private SideEffectChecker() {
  }

  public static boolean mayHaveSideEffects(@NotNull JSExpression expression) {
    final boolean[] result = {false};
    expression.accept(new JSRecursiveWalkingElementVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        // Once the flag is set, every remaining node returns without descending, so the rest of
        // the walk does no further checking.
        if (result[0]) return;
        // Returning without calling super skips the body, so a call inside a nested function or
        // class does not count, and an expression that is itself a function gives false.
        if (element instanceof JSFunction || element instanceof JSClass) return;
        if (hasSideEffect(element)) {
          result[0] = true;
          return;
        }
        super.visitElement(element);
      }
    });
    return result[0];
  }

  private static boolean hasSideEffect(@NotNull PsiElement element) {
    if (element instanceof JSCallExpression || element instanceof JSAssignmentExpression) return true;
    if (element instanceof JSYieldExpression) return true;
    if (element instanceof JSPostfixExpression) return true;
    // Prefix operators such as -, !, typeof and void only read. Only ++, --, delete and await
    // count, while every postfix form (a++, a--) counts above.
    if (element instanceof JSPrefixExpression) {
      IElementType sign = ((JSPrefixExpression)element).getOperationSign();
      return sign == JSTokenTypes.PLUSPLUS || sign == JSTokenTypes.MINUSMINUS || sign == JSTokenTypes.DELETE_KEYWORD ||
             sign == JSTokenTypes.AWAIT_KEYWORD;
    }
    return false;
  }
}
