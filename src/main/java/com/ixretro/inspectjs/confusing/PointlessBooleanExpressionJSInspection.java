/*
 * Reports JavaScript boolean expressions and statement conditions that reduce to something
 * simpler: literal true/false/null/undefined operands of &&, || and XOR, comparisons against
 * boolean literals, null or undefined checks the type guard decorations judge constant, and if,
 * while or do-while statements with constant conditions. The visitor checks binary, parenthesized
 * and prefix expressions and skips any expression whose parent expression is checked in its place,
 * so only the outermost reducible expression is reported. calculateSimplifiedExpression recurses
 * through the tree and returns a CalculationResult, and its simplified forms become problems whose
 * quick fix writes the replacement text. Statement conditions take a separate path through
 * ControlFlowUtils constant tests.
 */
package com.ixretro.inspectjs.confusing;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSConditionOwner;
import com.intellij.lang.javascript.psi.JSDoWhileStatement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSIfStatement;
import com.intellij.lang.javascript.psi.JSInheritedLanguagesHelper;
import com.intellij.lang.javascript.psi.JSLoopStatement;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSWhileStatement;
import com.intellij.lang.javascript.psi.types.JSDecoratedType;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardChecker;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardUtil;
import com.intellij.lang.javascript.psi.util.ControlFlowUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.ixretro.inspectjs.InspectionJSBundle;
import com.ixretro.inspectjs.InspectionJSFix;
import com.ixretro.inspectjs.JSGroupNames;
import com.ixretro.inspectjs.control.JSSimplifyIfStatementFix;
import com.ixretro.inspectjs.utils.BoolUtils;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Inspection entry point: the display name and group come from the bundle and group constants, and
 * each file gets a new visitor bound to its ProblemsHolder.
 */
@SuppressWarnings({"MethodMayBeStatic", "ClassMayBeInterface"})
public class PointlessBooleanExpressionJSInspection extends JSInspection {

    @Override
    @NotNull
    public String getDisplayName() {
        return InspectionJSBundle.message("pointless.boolean.expression.display.name");
    }

    @Override
    @NotNull
    public String getGroupDisplayName() {
        return JSGroupNames.CONTROL_FLOW_GROUP_NAME;
    }

    @Override
    @NotNull
    protected PsiElementVisitor createVisitor(@NotNull ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
        return new PointlessBooleanExpressionVisitor(holder);
    }

    // Operators whose binary parent takes over reporting for its operands. The bitwise &, | and ^
    // are included, though only && and || (and XOR inside a condition) are simplified by
    // checkBinaryExpression.
    private static final Set<IElementType> booleanTokens = ContainerUtil.immutableSet(
            JSTokenTypes.ANDAND,
            JSTokenTypes.AND,
            JSTokenTypes.OROR,
            JSTokenTypes.OR,
            JSTokenTypes.XOR);

    // Loose and strict equality; the comparison helpers treat any sign in this set as "equal" and
    // a sign in nonEqualsOperators as "not equal".
    private static final Set<IElementType> equalsOperators = ContainerUtil.immutableSet(JSTokenTypes.EQEQ, JSTokenTypes.EQEQEQ);
    private static final Set<IElementType> nonEqualsOperators = ContainerUtil.immutableSet(JSTokenTypes.NE, JSTokenTypes.NEQEQ);

    // Holds no state apart from the holder, so each visit method depends only on the element it is
    // given and that element's parent.
    private static final class PointlessBooleanExpressionVisitor extends JSElementVisitor {
        @NotNull
        private final ProblemsHolder myProblemsHolder;

        private PointlessBooleanExpressionVisitor(@NotNull ProblemsHolder problemsHolder) {
            myProblemsHolder = problemsHolder;
        }

        @Override
        public void visitJSBinaryExpression(@NotNull JSBinaryExpression expression) {
            // The default visit runs before the check, so work done further down the tree comes
            // first, and expressions whose parent takes over reporting are filtered out inside
            // checkExpression.
            super.visitJSBinaryExpression(expression);
            checkExpression(expression);
        }

        private void checkExpression(@NotNull JSExpression expression) {
            final PsiElement parent = expression.getParent();
            // An operand of a `!`, parentheses or a boolean/equality operator is left to its
            // parent, which simplifies the whole expression. For `if (a && (true || b))`, `true ||
            // b` and `(true || b)` are skipped and only the && expression is reported.
            if (isAcceptableExpressionParent(parent)) {
                return;
            }

            // True only when the expression is itself a statement's condition, where just
            // truthiness matters; in that case `x && true` can reduce to `x`.
            final boolean context = conditionContext(expression);
            final CalculationResult result = calculateSimplifiedExpression(expression, context);
            if (!result.isSimplified()) {
                return;
            }

            final Set<CalculationResult> simplifiedResults = result.getSimplifiedResults();

            // With the fix enabled, the first result is registered with a replacement action and
            // the method returns, so one problem at most is reported. Without it, every simplified
            // result is registered without an action.
            for (CalculationResult res : simplifiedResults) {
                final String fix = res.getSimplifiedText();

                if (JSInheritedLanguagesHelper.isSimplifyBooleanFixEnabled(expression)) {
                    myProblemsHolder.registerProblem(res.getInitialExpression(),
                            InspectionJSBundle.message("pointless.boolean.error.string", fix),
                            ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                            new BooleanLiteralComparisonFix(fix));
                    return;
                } else {
                    myProblemsHolder.registerProblem(res.getInitialExpression(),
                            InspectionJSBundle.message("pointless.boolean.error.string", fix),
                            ProblemHighlightType.GENERIC_ERROR_OR_WARNING);
                }
            }
        }

        @Override
        public void visitJSParenthesizedExpression(@NotNull JSParenthesizedExpression node) {
            super.visitJSParenthesizedExpression(node);
            checkExpression(node);
        }

        @Override
        public void visitJSPrefixExpression(@NotNull JSPrefixExpression expression) {
            super.visitJSPrefixExpression(expression);
            checkExpression(expression);
        }

        @Override
        public void visitJSIfStatement(@NotNull JSIfStatement node) {
            super.visitJSIfStatement(node);
            checkIfStatement(node);
        }

        @Override
        public void visitJSWhileStatement(JSWhileStatement node) {
            super.visitJSWhileStatement(node);
            checkLoopStatement(node);

        }

        @Override
        public void visitJSDoWhileStatement(JSDoWhileStatement node) {
            super.visitJSDoWhileStatement(node);
            checkLoopStatement(node);
        }

        /**
         * Only a false, null or undefined condition is flagged, because such a loop body never
         * repeats; a `while (true)` loop is not reported. The message argument is "While" for
         * do-while loops as well.
         */
        private void checkLoopStatement(JSLoopStatement statement) {
            JSExpression condition = statement.getCondition();
            if (condition == null) {
                return;
            }
            if (ControlFlowUtils.isFalse(condition) || ControlFlowUtils.isUndefinedOrNull(condition)) {
                myProblemsHolder.registerProblem(statement.getCondition(),
                                                 InspectionJSBundle.message("pointless.statement.error.string", "While"),
                                                 ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                                                 new JSSimplifyIfStatementFix(true));
            }
        }

        /**
         * An if statement is skipped when its condition or then-branch cannot be read. Any
         * constant condition is reported, and the argument for the replacement action comes from
         * getReturnValueForIfStatement.
         */
        private void checkIfStatement(@NotNull JSIfStatement node) {
            final JSExpression condition = node.getCondition();
            if (condition == null) {
                return;
            }
            final JSStatement thenBranch = node.getThen();
            if (thenBranch == null) {
                return;
            }
            if (ControlFlowUtils.isConstantExpression(condition)) {
                myProblemsHolder
                        .registerProblem(node.getCondition(),
                                InspectionJSBundle.message("pointless.statement.error.string", "If"),
                                ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                                new JSSimplifyIfStatementFix(getReturnValueForIfStatement(node.getCondition())));
            }
        }

        /**
         * Yields false for a true condition and true for a false, null or undefined one, and false
         * for anything else: `if (true)` gives false, `if (null)` gives true.
         */
        private static boolean getReturnValueForIfStatement(@NotNull JSExpression condition) {
            if (ControlFlowUtils.isTrue(condition)) {
                return false;
            }
            return ControlFlowUtils.isFalse(condition) || ControlFlowUtils.isUndefinedOrNull(condition);
        }

    }


    // Only logical negation `!` is analysed. Any other prefix operator, or a `!` with no operand,
    // gives a plain result that is never reported.
    @NotNull
    private static CalculationResult checkPrefixExpression(@NotNull JSPrefixExpression expression, boolean conditionContext) {
        final IElementType sign = expression.getOperationSign();
        if (sign == null || !JSTokenTypes.EXCL.equals(sign)) {
            return (new CalculationResult.SimpleResult(expression));
        }
        final JSExpression innerExpression = expression.getExpression();
        if (innerExpression == null) {
            return (new CalculationResult.SimpleResult(expression));
        }

        return notExpressionIsPointless(innerExpression, conditionContext, expression);
    }

    // Negating an inner constant flips it: `!true` becomes FALSE and `!false` becomes TRUE. An
    // inner result that simplifies without being constant is wrapped in a NotResult. `!!x` reduces
    // to `x` only when BoolUtils judges x boolean, because for other values the double negation
    // converts to boolean.
    @NotNull
    private static CalculationResult notExpressionIsPointless(@NotNull JSExpression arg, boolean conditionContext, JSExpression expression) {
        final CalculationResult result = calculateSimplifiedExpression(arg, conditionContext);
        if (CalculationResult.isTrueResult(result)) {
            return (new CalculationResult.ConstantResult(expression, CalculationResult.ConstantType.FALSE));
        }
        if (CalculationResult.isFalseResult(result)) {
            return (new CalculationResult.ConstantResult(expression, CalculationResult.ConstantType.TRUE));
        }
        if (result.isSimplified()) {
            return (new CalculationResult.NotResult(arg, conditionContext, expression));
        }
        // Reached only when the operand itself did not simplify, so double negation is handled as
        // its own case here.
        if (arg instanceof JSPrefixExpression) {
            final JSPrefixExpression prefixExpression = (JSPrefixExpression) arg;
            if (prefixExpression.getOperationSign() == JSTokenTypes.EXCL) {
                final JSExpression innerExpr = prefixExpression.getExpression();
                if (innerExpr != null && BoolUtils.isBoolean(innerExpr, false)) {
                    return (new CalculationResult.SimpleResult(innerExpr, true).withExpression(expression));
                }
            }
        }
        return (new CalculationResult.SimpleResult(expression));
    }

    // With TypeScript strictNullChecks both operands must be boolean. Otherwise it is enough that
    // both sides are constant results, or that either side is boolean. The dialect and the config
    // are read from the element passed as the first argument.
    private static boolean equalityExpressionCanBeSimplified(@NotNull JSExpression rhs,
                                                             @NotNull JSExpression lhs,
                                                             @NotNull CalculationResult lhsResult,
                                                             @NotNull CalculationResult rhsResult) {

        if (DialectDetector.isTypeScript(rhs) && TypeScriptConfigUtil.strictNullChecks(rhs)) {
            return BoolUtils.isBoolean(lhs, false) && BoolUtils.isBoolean(rhs, false);
        } else {

            if (trueFalseResult(lhsResult) && trueFalseResult(rhsResult)) {
                return true;
            }

            return BoolUtils.isBoolean(lhs, false) || BoolUtils.isBoolean(rhs, false);
        }
    }

    // Decides whether comparing a reference with null or undefined is constant given the type
    // decorations the guard checker reports for that reference. Only a ConstantResult is used by
    // the caller, so the SimpleResult(left) returns just mean "not constant".
    @NotNull
    private static CalculationResult calculateNullOrUndefinedGuard(@NotNull IElementType sign,
                                                                   @NotNull JSExpression left,
                                                                   @NotNull JSExpression right,
                                                                   @NotNull JSExpression initialExpression) {
        // References the guard checker cannot narrow are never judged constant.
        if (!JSTypeGuardChecker.isNarrowableReference(left)) {
            return new CalculationResult.SimpleResult(left);
        }

        final boolean isEqualCheckToNullOrUndefined = equalsOperators.contains(sign);
        // Loose `==`/`!=` and strict `===`/`!==` pass a different flag when the decorations tied
        // to the null/undefined operand are looked up.
        final boolean isDoubleEq = sign == JSTokenTypes.EQEQ || sign == JSTokenTypes.NE;
        final Set<JSDecoratedType.TypeDecoration> decoratorsToCheck = JSTypeGuardChecker.getDecoratorsForNullOrUndefinedExpression(isDoubleEq, right, false);
        if (!decoratorsToCheck.isEmpty() && left instanceof JSReferenceExpression) {
            Set<JSDecoratedType.TypeDecoration> decorators = JSTypeGuardChecker.getDecoratorsForExpression((JSReferenceExpression)left);
            // The comparison is judged constant only when the reference's decorations include
            // every decoration tied to the null/undefined operand. Equality then gives FALSE, and
            // any sign outside equalsOperators gives TRUE.
            if (!decorators.containsAll(decoratorsToCheck)) {
                return new CalculationResult.SimpleResult(left);
            }

            return isEqualCheckToNullOrUndefined
                    ? new CalculationResult.ConstantResult(initialExpression, CalculationResult.ConstantType.FALSE)
                    : new CalculationResult.ConstantResult(initialExpression, CalculationResult.ConstantType.TRUE);
        } else {
            return new CalculationResult.SimpleResult(left);
        }
    }

    // Dispatches on the operator. && and || are simplified in any context; equality operators go
    // through checkEqualityExpression; XOR is considered only as a condition and when neither
    // operand is a null or undefined literal. A missing operand or sign, or a helper returning
    // null, gives a plain result.
    @NotNull
    private static CalculationResult checkBinaryExpression(
            @NotNull JSBinaryExpression expression, boolean conditionContext) {

        final JSExpression rhs = expression.getROperand();
        final JSExpression lhs = expression.getLOperand();
        final IElementType sign = expression.getOperationSign();
        if (rhs == null || lhs == null || sign == null) {
            return (new CalculationResult.SimpleResult(expression));
        }

        if (JSTokenTypes.ANDAND.equals(sign)) {
            return checkAndExpression(expression, conditionContext, rhs, lhs, sign);
        } else if (JSTokenTypes.OROR.equals(sign)) {
            return checkOrExpression(expression, conditionContext, lhs, rhs, sign);
        }

        if (JSTokenTypes.EQUALITY_OPERATIONS.contains(sign)) {
            final CalculationResult result = checkEqualityExpression(expression, conditionContext, rhs, lhs, sign);
            if (result != null) {
                return result;
            }
        } else if (JSTokenTypes.XOR.equals(sign) && conditionContext) {
            if (!ControlFlowUtils.isUndefinedOrNull(lhs) && !ControlFlowUtils.isUndefinedOrNull(rhs)) {
                final CalculationResult result = checkXorExpression(expression, rhs, lhs, sign);
                if (result != null) {
                    return result;
                }
            }
        }
        return new CalculationResult.SimpleResult(expression);
    }

    // Both operands are evaluated as conditions, since XOR is only reached in condition context.
    // Returns null when neither operand simplifies.
    @Nullable
    private static CalculationResult checkXorExpression(@NotNull JSBinaryExpression expression,
                                                        @NotNull JSExpression rhs,
                                                        @NotNull JSExpression lhs, @NotNull IElementType sign) {
        final CalculationResult lhsResult = calculateSimplifiedExpression(lhs, true);
        final CalculationResult rhsResult = calculateSimplifiedExpression(rhs, true);
        if (!lhsResult.isSimplified() && !rhsResult.isSimplified()) {
            return null;
        }
        // XOR truth table: `false ^ x` and `x ^ false` give `x`, `true ^ true` gives false, and `x
        // ^ true` or `true ^ x` give `!x`. Other mixes become a ComplexResult that rewrites each
        // operand in place.
        if (CalculationResult.isFalseResult(lhsResult)) {
            return rhsResult.asSimplified().withExpression(expression);
        } else if (CalculationResult.isFalseResult(rhsResult)) {
            return lhsResult.asSimplified().withExpression(expression);
        } else if (CalculationResult.isTrueResult(rhsResult)) {
            if (CalculationResult.isTrueResult(lhsResult)) {
                return (new CalculationResult.ConstantResult(expression, CalculationResult.ConstantType.FALSE));
            } else {
                return (new CalculationResult.NotResult(lhs, true, expression));
            }
        } else if (CalculationResult.isTrueResult(lhsResult)) {
            return (new CalculationResult.NotResult(rhs, true, expression));
        } else {
            return (new CalculationResult.ComplexResult(lhsResult.withExpression(expression), rhsResult.withExpression(expression), expression, sign));
        }
    }

    // Tries three steps in order: a null/undefined guard judged constant, two constant operands
    // compared directly, then a comparison against a boolean literal. After that, a ComplexResult
    // is built when a non-literal operand simplifies inside. Null means the comparison stays as
    // written.
    @Nullable
    private static CalculationResult checkEqualityExpression(@NotNull JSBinaryExpression expression,
                                                             boolean conditionContext,
                                                             @NotNull JSExpression rhs,
                                                             @NotNull JSExpression lhs, @NotNull IElementType sign) {


        final JSExpression left = JSTypeGuardUtil.getReferenceCandidate(lhs);
        final JSExpression right = JSTypeGuardUtil.getReferenceCandidate(rhs);
        // Both reference candidates must be found. The side that is null or undefined becomes the
        // guard's value, and the original opposite operand is passed as the reference being
        // tested.
        if (left != null && right != null) {
            if (JSTypeGuardChecker.isUndefinedOrNullExpression(left)) {
                CalculationResult result = calculateNullOrUndefinedGuard(sign, rhs, left, expression);
                if (result instanceof CalculationResult.ConstantResult) {
                    return result.withExpression(expression);
                }
            } else if (JSTypeGuardChecker.isUndefinedOrNullExpression(right)) {
                CalculationResult result = calculateNullOrUndefinedGuard(sign, left, right, expression);
                if (result instanceof CalculationResult.ConstantResult) {
                    return result.withExpression(expression);
                }
            }
        }

        final CalculationResult lhsResult = calculateSimplifiedExpression(lhs, conditionContext);
        final CalculationResult rhsResult = calculateSimplifiedExpression(rhs, conditionContext);
        // Two constant operands, such as `true === false` or `null == undefined`, are compared by
        // ConstantResult itself according to which operator set the sign is in.
        if (lhsResult instanceof CalculationResult.ConstantResult && rhsResult instanceof CalculationResult.ConstantResult) {
            if (equalsOperators.contains(sign)) {
                return ((CalculationResult.ConstantResult) lhsResult).equalsResult((CalculationResult.ConstantResult) rhsResult, expression, sign);
            } else if (nonEqualsOperators.contains(sign)) {
                return ((CalculationResult.ConstantResult) lhsResult).notEqualsResult((CalculationResult.ConstantResult) rhsResult, expression, sign);
            }
        }

        // Comparisons against a boolean literal: `x == true` gives `x`, `x == false` gives `!x`,
        // `x != true` gives `!x` and `x != false` gives `x`, with the literal allowed on either
        // side.
        if (equalityExpressionCanBeSimplified(lhs, rhs, lhsResult, rhsResult)) {
            if (equalsOperators.contains(sign)) {
                if (CalculationResult.isTrueResult(lhsResult)) {
                    return rhsResult.asSimplified().withExpression(expression);
                } else if (CalculationResult.isFalseResult(lhsResult)) {
                    return new CalculationResult.NotResult(rhs, conditionContext, expression);
                } else if (CalculationResult.isTrueResult(rhsResult)) {
                    return lhsResult.asSimplified().withExpression(expression);
                } else if (CalculationResult.isFalseResult(rhsResult)) {
                    return new CalculationResult.NotResult(lhs, conditionContext, expression);
                }
            } else if (nonEqualsOperators.contains(sign)) {
                if (CalculationResult.isTrueResult(lhsResult)) {
                    return new CalculationResult.NotResult(rhs, conditionContext, expression);
                } else if (CalculationResult.isFalseResult(lhsResult)) {
                    return rhsResult.asSimplified().withExpression(expression);
                } else if (CalculationResult.isTrueResult(rhsResult)) {
                    return new CalculationResult.NotResult(lhs, conditionContext, expression);
                } else if (CalculationResult.isFalseResult(rhsResult)) {
                    return lhsResult.asSimplified().withExpression(expression);
                }
            }
        }
        // A literal operand alone never produces a complex result here. Only an operand that is
        // not itself constant but contains a reducible part, such as `(true || a) == b` inside a
        // larger expression, keeps the comparison and rewrites that part.
        if (((lhsResult.isSimplified() && ControlFlowUtils.isNotConstantExpression(lhs)) ||
             (rhsResult.isSimplified() && ControlFlowUtils.isNotConstantExpression(rhs)))) {
            return new CalculationResult.ComplexResult(lhsResult, rhsResult, expression, sign);
        }
        return null;
    }

    // Any ConstantResult counts, whatever its constant type, so null and undefined constants pass
    // this test too.
    private static boolean trueFalseResult(@NotNull CalculationResult result) {
        if (result instanceof CalculationResult.ConstantResult) {
            return true;
        }

        return false;
    }

    // `&&` returns its left operand when that is falsy, so a false, null or undefined left side
    // makes the whole expression that same constant, e.g. `null && f()` gives null. A true left
    // side gives the right side. `x && true` reduces to `x` only as a condition, where just
    // truthiness matters.
    @NotNull
    private static CalculationResult checkAndExpression(@NotNull JSBinaryExpression expression, boolean conditionContext,
                                                        @NotNull JSExpression rhs, @NotNull JSExpression lhs, @NotNull IElementType sign) {

        final CalculationResult lhsResult = calculateSimplifiedExpression(lhs, conditionContext);
        final CalculationResult rhsResult = calculateSimplifiedExpression(rhs, conditionContext);

        if (CalculationResult.isFalseNullUndefinedResult(lhsResult)) {
            return CalculationResult.createConstantResult(lhsResult, expression);
        } else if (CalculationResult.isTrueResult(lhsResult)) {
            return rhsResult.asSimplified().withExpression(expression);
        } else if (conditionContext && CalculationResult.isTrueResult(rhsResult)) {
            return lhsResult.asSimplified().withExpression(expression);
        } else {
            return getAndOrResult(expression, rhs, sign, lhsResult, rhsResult);
        }
    }

    // Shared fallback for && and ||: a complex result when the right operand is a non-literal with
    // a reducible part, or when the left operand simplified. So `a && false` outside a condition
    // stays as written unless `a` itself simplifies.
    @NotNull
    private static CalculationResult getAndOrResult(@NotNull JSBinaryExpression expression, @NotNull JSExpression rhs,
                                                    @NotNull IElementType sign, @NotNull CalculationResult lhsResult,
                                                    @NotNull CalculationResult rhsResult) {
        if (rhsResult.isSimplified() && ControlFlowUtils.isNotConstantExpression(rhs)) {
            return new CalculationResult.ComplexResult(lhsResult, rhsResult, expression, sign);
        } else if (lhsResult.isSimplified()) {
            return new CalculationResult.ComplexResult(lhsResult, rhsResult, expression, sign);
        } else {
            return new CalculationResult.SimpleResult(expression);
        }
    }


    // A true left side makes `||` always true, and a false, null or undefined left side gives the
    // right side. `x || false` reduces to `x` only as a condition, because outside one the
    // expression yields false rather than `x` when `x` is falsy.
    @NotNull
    private static CalculationResult checkOrExpression(@NotNull JSBinaryExpression expression, boolean conditionContext,
                                                       @NotNull JSExpression lhs, @NotNull JSExpression rhs, @NotNull IElementType sign) {
        final CalculationResult lhsResult = calculateSimplifiedExpression(lhs, conditionContext);
        final CalculationResult rhsResult = calculateSimplifiedExpression(rhs, conditionContext);
        if (CalculationResult.isTrueResult(lhsResult)) {
            return (new CalculationResult.ConstantResult(expression, CalculationResult.ConstantType.TRUE));
        } else if (CalculationResult.isFalseNullUndefinedResult(lhsResult)) {
            return rhsResult.asSimplified().withExpression(expression);
        } else if (conditionContext && CalculationResult.isFalseResult(rhsResult)) {
            return lhsResult.asSimplified().withExpression(expression);
        } else {
            return getAndOrResult(expression, rhs, sign, lhsResult, rhsResult);
        }
    }

    // Recursive entry point used by every check. Parentheses are handled first, then literal
    // constants, then binary and prefix structure. Anything else gives a plain result.
    @NotNull
    public static CalculationResult calculateSimplifiedExpression(@Nullable JSExpression expression, boolean conditionContext) {

        if (expression instanceof JSParenthesizedExpression) {
            // A constant inside parentheses keeps its constant but is tied to the parenthesized
            // expression, so `(false)` is replaced as a whole. Other simplified results are
            // wrapped so the replacement keeps its parentheses. An unsimplified inner result falls
            // through to the checks below on the parenthesized expression itself.
            final JSExpression nestedExpression = JSUtils.unparenthesize(expression);
            final CalculationResult result = calculateSimplifiedExpression(nestedExpression, conditionContext);
            if (result.isSimplified()) {
                if (result instanceof CalculationResult.ConstantResult) {
                    return result.withExpression(expression);
                }
                return new CalculationResult.ParenthesizedResult(result, expression);
            }
        }
        // Literal tests come before the structural ones, so an expression ControlFlowUtils
        // recognises as a constant is never taken apart.
        if (ControlFlowUtils.isFalse(expression)) {
            return (new CalculationResult.ConstantResult(expression, CalculationResult.ConstantType.FALSE));
        } else if (ControlFlowUtils.isNull(expression)) {
            return (new CalculationResult.ConstantResult(expression, CalculationResult.ConstantType.NULL));
        } else if (ControlFlowUtils.isUndefined(expression)) {
            return (new CalculationResult.ConstantResult(expression, CalculationResult.ConstantType.UNDEFINED));
        } else if (ControlFlowUtils.isTrue(expression)) {
            return (new CalculationResult.ConstantResult(expression, CalculationResult.ConstantType.TRUE));
        } else if (expression instanceof JSBinaryExpression) {
            return checkBinaryExpression((JSBinaryExpression) expression, conditionContext);
        } else if (expression instanceof JSPrefixExpression) {
            return checkPrefixExpression((JSPrefixExpression) expression, conditionContext);
        } else {
            return (new CalculationResult.SimpleResult(expression));
        }
    }


    // For example, `while (x && true)` passes the whole `x && true` as a condition, while `var y =
    // x && true` does not. for-in loops are excluded, because their header does not act as a
    // true/false test.
    private static boolean conditionContext(@NotNull PsiElement expression) {
        final PsiElement parent = expression.getParent();
        if (!(parent instanceof JSStatement)) {
            return false;
        }
        return !(parent instanceof JSForInStatement) &&
               parent instanceof JSConditionOwner &&
               ((JSConditionOwner) parent).getCondition() == expression;
    }

    // True when the parent expression will itself be checked and will include this one in its own
    // result. A prefix parent counts only for `!`.
    private static boolean isAcceptableExpressionParent(@Nullable PsiElement parent) {
        if (!(parent instanceof JSExpression)) {
            return false;
        }
        if (parent instanceof JSPrefixExpression) {
            //foo(!(expr))
            return ((JSPrefixExpression) parent).getOperationSign() == JSTokenTypes.EXCL;
        }
        if (parent instanceof JSParenthesizedExpression) {
            return true;
        }
        if (parent instanceof JSBinaryExpression) {
            final boolean isConditionalContext = conditionContext(parent);
            final IElementType sign = ((JSBinaryExpression) parent).getOperationSign();
            // XOR is simplified only as a condition, so an operand of XOR is left to its parent
            // only when that XOR is a statement's condition; otherwise the operand is reported on
            // its own.
            if (sign == JSTokenTypes.XOR) {
                return isConditionalContext;
            }
            return booleanTokens.contains(sign) || JSTokenTypes.EQUALITY_OPERATIONS.contains(sign);
        }
        return false;
    }

    // Replacement action carrying the simplified text computed during the inspection, so applying
    // it does not need to analyse the expression again.
    public static class BooleanLiteralComparisonFix extends InspectionJSFix {
        @NotNull
        private final String fix;

        public BooleanLiteralComparisonFix(@NotNull String fix) {
            this.fix = fix;
        }

        @Override
        @NotNull
        public String getFamilyName() {
            return InspectionJSBundle.message("simplify.fix");
        }

        @Override
        public void doFix(Project project, ProblemDescriptor descriptor) throws IncorrectOperationException {
            final PsiElement element = descriptor.getPsiElement();
            // The reported element may no longer be an expression when the action runs; in that
            // case nothing is changed.
            if (!(element instanceof JSExpression)) {
                return;
            }
            // Uses the inherited replaceExpression to swap the reported expression for the stored
            // text.
            replaceExpression((JSExpression) element, fix);
        }
    }
}
