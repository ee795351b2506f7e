/*
 * Models the outcome of simplifying a JavaScript boolean expression as a tree of results, each
 * able to render simplified source text. Constant results hold one of four literal values. Simple
 * results wrap an expression left as written. Not, parenthesized and complex results wrap other
 * results and build their text from them recursively. NotResult computes its operand eagerly
 * through PointlessBooleanExpressionJSInspection.calculateSimplifiedExpression. Each result also
 * keeps the expression it was derived from, which withExpression can rebind without changing the
 * computed content.
 */
package com.ixretro.inspectjs.confusing;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.psi.tree.IElementType;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

interface CalculationResult {

  /**
   * Yields true only for a ConstantResult of kind TRUE; every other implementation, including
   * non-constant results, gives false.
   */
  static boolean isFalseResult(@NotNull CalculationResult result) {
    return result instanceof ConstantResult &&
           ((ConstantResult)result).myType == ConstantType.FALSE;
  }

  static boolean isTrueResult(@NotNull CalculationResult result) {
    return result instanceof ConstantResult &&
           ((ConstantResult)result).myType == ConstantType.TRUE;
  }

  static boolean isNullResult(@NotNull CalculationResult result) {
    return result instanceof ConstantResult &&
           ((ConstantResult)result).myType == ConstantType.NULL;
  }

  static boolean isUndefinedResult(@NotNull CalculationResult result) {
    return result instanceof ConstantResult &&
           ((ConstantResult)result).myType == ConstantType.UNDEFINED;
  }

  /**
   * Matches any constant other than TRUE, so FALSE, NULL and UNDEFINED all count as falsy here,
   * while non-constant results give false.
   */
  static boolean isFalseNullUndefinedResult(@NotNull CalculationResult result) {
    return result instanceof ConstantResult &&
           ((ConstantResult)result).myType != ConstantType.TRUE;
  }

  /**
   * Re-tags a result as a constant bound to initialExpression. Anything not TRUE, NULL or
   * UNDEFINED falls through to FALSE, including non-constant results, so a SimpleResult passed in
   * comes back as a FALSE constant.
   */
  @NotNull
  static CalculationResult createConstantResult(@NotNull CalculationResult result, @NotNull JSExpression initialExpression) {
    if (isTrueResult(result)) {
      return new ConstantResult(initialExpression, ConstantType.TRUE);
    }
    else if (isNullResult(result)) {
      return new ConstantResult(initialExpression, ConstantType.NULL);
    }
    else if (isUndefinedResult(result)) {
      return new ConstantResult(initialExpression, ConstantType.UNDEFINED);
    }
    else {
      return new ConstantResult(initialExpression, ConstantType.FALSE);
    }
  }

  /**
   * Default for results with no further simplified form, which return themselves; only
   * SimpleResult overrides this here.
   */
  default CalculationResult asSimplified() {
    return this;
  }

  /**
   * Defaults to true, so constant, not, parenthesized and complex results all report as
   * simplified; only SimpleResult overrides it with its flag.
   */
  default boolean isSimplified()  { return true;};

  /**
   * Default keeps the current initial expression; SimpleResult, ConstantResult and ComplexResult
   * override it to return a copy bound to the given expression.
   */
  default @NotNull CalculationResult withExpression(@NotNull JSExpression expression) {
    return this;
  };

  @NotNull String getSimplifiedText();

  /**
   * @return expression you use to get this result
   */
  @NotNull JSExpression getInitialExpression();

  /**
   * Yields this result when simplified, otherwise an empty set; ComplexResult overrides it to pick
   * one operand.
   */
  @NotNull
  default Set<CalculationResult> getSimplifiedResults() {
    return isSimplified() ? Collections.singleton(this) : Collections.emptySet();
  }

  /**
   * Wraps an expression kept as written, with a flag telling whether it is to be reported as
   * simplified.
   */
  final class SimpleResult implements CalculationResult {
    @Nullable
    private final JSExpression myExpression;
    private final boolean myCanBeSimplified;
    private final JSExpression myInitialExpression;

    /**
     * The initial expression defaults to the wrapped expression, and the result starts unflagged.
     */
    SimpleResult(@Nullable JSExpression expression) {
      this(expression, expression, false);
    }

    SimpleResult(@Nullable JSExpression expression, boolean canBeSimplified) {
      this(expression, expression, canBeSimplified);
    }

    SimpleResult(@Nullable JSExpression expression, JSExpression initialExpression, boolean canBeSimplified) {
      myExpression = expression;
      myCanBeSimplified = canBeSimplified;
      myInitialExpression = initialExpression;
    }

    @Override
    public CalculationResult asSimplified() {
      // Returns a flagged copy, or this when already flagged; the copy goes through the
      // two-argument constructor, so its initial expression is myExpression.
      return myCanBeSimplified ? this : new SimpleResult(myExpression, true);
    }

    @Override
    public @NotNull CalculationResult withExpression(@NotNull JSExpression expression) {
      return new SimpleResult(myExpression, expression, myCanBeSimplified);
    }

    @Override
    public @NotNull JSExpression getInitialExpression() {
      return myInitialExpression;
    }

    @Override
    public boolean isSimplified() {
      return myCanBeSimplified;
    }

    @Override
    public @NotNull String getSimplifiedText() {
      // A null wrapped expression renders as empty text.
      return myExpression != null ? myExpression.getText() : "";
    }
  }

  /**
   * Holds a known literal value together with the expression it was computed from; myType is
   * public so the static checks above can read it directly.
   */
  final class ConstantResult implements CalculationResult {
    @NotNull
    private final JSExpression myInitialExpression;
    @NotNull
    public final ConstantType myType;

    public ConstantResult(@NotNull JSExpression initialExpression, @NotNull ConstantType type) {
      myInitialExpression = initialExpression;
      myType = type;
    }

    @NotNull
    public ConstantResult equalsResult(@NotNull ConstantResult result, @NotNull JSExpression initialExpression, @NotNull IElementType sign) {
      // With loose equality, null and undefined equal each other, so any pairing of those two
      // kinds gives TRUE. Otherwise matching kinds decide: TRUE == FALSE gives FALSE, and NULL ===
      // UNDEFINED also gives FALSE.
      if (JSTokenTypes.EQEQ.equals(sign)) {
        if ((myType == ConstantType.NULL || myType == ConstantType.UNDEFINED) &&
            (result.myType == ConstantType.NULL || result.myType == ConstantType.UNDEFINED)) {
          return new ConstantResult(initialExpression, ConstantType.TRUE);
        }
      }
      return myType == result.myType ? new ConstantResult(initialExpression, ConstantType.TRUE) : new ConstantResult(initialExpression, ConstantType.FALSE);
    }

    @NotNull
    public ConstantResult notEqualsResult(@NotNull ConstantResult result, @NotNull JSExpression initialExpression, @NotNull IElementType sign) {
      // Mirrors equalsResult: with loose inequality, null != undefined gives FALSE. In every other
      // case differing kinds give TRUE and matching kinds give FALSE.
      if (JSTokenTypes.NE.equals(sign)) {
        if ((myType == ConstantType.NULL || myType == ConstantType.UNDEFINED) &&
            (result.myType == ConstantType.NULL || result.myType == ConstantType.UNDEFINED)) {
          return new ConstantResult(initialExpression, ConstantType.FALSE);
        }
      }
      return myType == result.myType
             ? new ConstantResult(initialExpression, ConstantType.FALSE)
             : new ConstantResult(initialExpression, ConstantType.TRUE);
    }

    @Override
    @NotNull
    public String getSimplifiedText() {
      return myType.getText();
    }

    @Override
    public @NotNull ConstantResult withExpression(@NotNull JSExpression expression) {
      return new ConstantResult(expression, myType);
    }

    @Override
    public @NotNull JSExpression getInitialExpression() {
      return myInitialExpression;
    }
  }

  /**
   * Each constant carries its JavaScript literal spelling, which ConstantResult uses as its
   * simplified text.
   */
  enum ConstantType {
    TRUE("true"),
    FALSE("false"),
    UNDEFINED("undefined"),
    NULL("null");

    private final String text;

    ConstantType(String s) {
      text = s;
    }

    String getText() {
      return text;
    }
  }

  final class NotResult implements CalculationResult {
    @NotNull
    private final CalculationResult myResult;
    @NotNull
    private final JSExpression myInitialExpression;

    /**
     * The operand is simplified once, at construction, with conditionContext passed through
     * unchanged.
     */
    NotResult(@NotNull JSExpression expression, boolean conditionContext, @NotNull JSExpression initialExpression) {
      myInitialExpression = initialExpression;
      myResult = PointlessBooleanExpressionJSInspection.calculateSimplifiedExpression(expression, conditionContext);
    }

    @Override
    public @NotNull JSExpression getInitialExpression() {
      return myInitialExpression;
    }

    @Override
    @NotNull
    public String getSimplifiedText() {
      // A constant operand is negated straight to a literal. TRUE renders "false", and FALSE, NULL
      // and UNDEFINED all render "true" because each is falsy. Any other operand is prefixed with
      // "!".
      return myResult instanceof ConstantResult ? (isTrueResult(myResult) ? "false" : "true") : "!" + myResult.getSimplifiedText();
    }
  }

  final class ParenthesizedResult implements CalculationResult {
    @NotNull
    private final JSExpression myInitialExpression;
    @NotNull
    private final CalculationResult myResult;

    ParenthesizedResult(@NotNull CalculationResult result, @NotNull JSExpression initialExpression) {
      myResult = result;
      myInitialExpression = initialExpression;
    }

    @Override
    public @NotNull String getSimplifiedText() {
      // Parentheses are dropped around a wrapped call, reference or literal, since these are
      // primary expressions that stand alone; other simple expressions fall through and keep them.
      if (myResult instanceof SimpleResult) {
        JSExpression expression = ((SimpleResult)myResult).myExpression;
        if (expression instanceof JSCallExpression || expression instanceof JSReferenceExpression || expression instanceof JSLiteralExpression) {
          return myResult.getSimplifiedText();
        }
      }
      // The text of a NotResult is returned without surrounding parentheses.
      if (myResult instanceof NotResult) {
        return myResult.getSimplifiedText();
      }
      return "(" + myResult.getSimplifiedText() + ")";
    }

    @Override
    public @NotNull JSExpression getInitialExpression() {
      return myInitialExpression;
    }
  }

  /**
   * Represents a binary expression whose operands were simplified separately; mySign holds the
   * operator token type.
   */
  final class ComplexResult implements CalculationResult {
    @NotNull
    private final CalculationResult myLeftResult;
    @NotNull
    private final CalculationResult myRightResult;
    @NotNull
    private final IElementType mySign;
    @NotNull
    private final JSExpression myExpression;

    ComplexResult(@NotNull CalculationResult leftResult,
                  @NotNull CalculationResult rightResult,
                  @NotNull JSExpression expression,
                  @NotNull IElementType sign) {

      myLeftResult = leftResult;
      myRightResult = rightResult;
      myExpression = expression;
      mySign = sign;
    }

    @Override
    public @NotNull JSExpression getInitialExpression() {
      return myExpression;
    }

    @Override
    public @NotNull Set<CalculationResult> getSimplifiedResults() {
      // When exactly one operand is simplified, only that operand is reported. For example, a
      // constant left side with an unflagged SimpleResult on the right yields just the constant.
      // When both or neither are simplified, the whole result is returned.
      if (myLeftResult.isSimplified() != myRightResult.isSimplified()) {
        if (myLeftResult.isSimplified()) {
          return Collections.singleton(myLeftResult);
        }
        else if (myRightResult.isSimplified()) {
          return Collections.singleton(myRightResult);
        }
      }
      return Collections.singleton(this);
    }

    @Override
    public @NotNull CalculationResult withExpression(@NotNull JSExpression expression) {
      return new ComplexResult(myLeftResult, myRightResult, expression, mySign);
    }

    @Override
    @NotNull
    public String getSimplifiedText() {
      // Operands are joined with single spaces, so a sign that getSign does not know leaves an
      // empty operator between two spaces.
      return myLeftResult.getSimplifiedText() + " " + getSign(mySign) + " " + myRightResult.getSimplifiedText();
    }

    @NotNull
    private static String getSign(IElementType sign) {
      if (JSTokenTypes.EQEQ.equals(sign)) {
        return "==";
      }
      else if (JSTokenTypes.ANDAND.equals(sign)) {
        return "&&";
      }
      else if (JSTokenTypes.OROR.equals(sign)) {
        return "||";
      }
      else if (JSTokenTypes.EQEQEQ.equals(sign)) {
        return "===";
      }
      else if (JSTokenTypes.NE.equals(sign)) {
        return "!=";
      }
      else if (JSTokenTypes.NEQEQ.equals(sign)) {
        return "!==";
      }
      else if (JSTokenTypes.LT.equals(sign)) {
        return "<";
      }
      else if (JSTokenTypes.GT.equals(sign)) {
        return ">";
      }
      else if (JSTokenTypes.LE.equals(sign)) {
        return "<=";
      }
      else if (JSTokenTypes.GE.equals(sign)) {
        return ">=";
      }
      else if (JSTokenTypes.INSTANCEOF_KEYWORD.equals(sign)) {
        return "instanceof";
      }
      else if (JSTokenTypes.IN_KEYWORD.equals(sign)) {
        return "in";
      }
      return "";
    }
  }
}
