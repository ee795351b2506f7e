/*
 * Routes JavaScript type-guard comparisons to two checkers. Each instanceof expression goes to
 * JSSuspiciousInstanceofCheck. Each ==, !=, === or !== comparison with a typeof expression on one
 * side and a string literal on the other goes to JSSuspiciousTypeOfCheck. Both checkers report
 * through the same ProblemsHolder, using the highlight type from getProblemHighlighter.
 */
package com.intellij.lang.javascript.inspection;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardChecker;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSSuspiciousTypeGuardInspection extends JSInspection {

  @Override
  @NotNull
  public String getShortName() {
    return "SuspiciousTypeOfGuard";
  }

  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(@NotNull ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSBinaryExpression(JSBinaryExpression expression) {
        final IElementType sign = expression.getOperationSign();
        if (sign == JSTokenTypes.INSTANCEOF_KEYWORD) {
          JSSuspiciousInstanceofCheck.checkInstanceOfGuard(holder, expression, getProblemHighlighter());
          // An instanceof expression never falls through to the equality handling below.
          return;
        }
        if (!isEqualityLikeSign(sign)) return;
        // Both operands are first reduced by getReferenceCandidate; if either yields null, the
        // comparison is skipped.
        JSExpression left = JSTypeGuardUtil.getReferenceCandidate(expression.getLOperand());
        JSExpression right = JSTypeGuardUtil.getReferenceCandidate(expression.getROperand());
        if (left == null || right == null) return;
        // Both orientations are tried, so the typeof side may sit left or right of the operator;
        // the checker always receives the typeof side first and the literal second, with the sign
        // unchanged.
        JSPrefixExpression leftTypeOf = JSTypeGuardChecker.getTypeOfPrefixExpression(left);
        if (leftTypeOf != null && JSTypeGuardChecker.isStringLiteralExpression(right)) {
          // The cast relies on isStringLiteralExpression having accepted this operand.
          JSSuspiciousTypeOfCheck.checkTypeofGuard(holder, expression, leftTypeOf, (JSLiteralExpression)right, sign, getProblemHighlighter());
        }
        JSPrefixExpression rightTypeOf = JSTypeGuardChecker.getTypeOfPrefixExpression(right);
        if (rightTypeOf != null && JSTypeGuardChecker.isStringLiteralExpression(left)) {
          JSSuspiciousTypeOfCheck.checkTypeofGuard(holder, expression, rightTypeOf, (JSLiteralExpression)left, sign, getProblemHighlighter());
        }
      }
    };
  }

  @NotNull
  protected ProblemHighlightType getProblemHighlighter() {
    return ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
  }

  @Contract("null->false")
  private static boolean isEqualityLikeSign(@Nullable final IElementType sign) {
    return sign == JSTokenTypes.EQEQ || sign == JSTokenTypes.NE || sign == JSTokenTypes.NEQEQ || sign == JSTokenTypes.EQEQEQ;
  }
}
