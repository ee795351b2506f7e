/*
 * Supplies the JavaScript-specific hooks that JSControlFlowTypeGuard calls while narrowing the
 * type of one reference along control flow. Each hook receives the operation built so far and
 * either returns it unchanged or wraps it in a new operation, so narrowing steps chain onto one
 * another. Narrowing happens only in a few cases: a failed loose comparison of a reference with
 * null or undefined, a `hasOwnProperty` call with a string literal on the guarded reference, and a
 * reference in the true branch of a truthiness check. Assignment and `in` checks are passed to
 * their JavaScript operation classes.
 */
package com.intellij.lang.javascript.psi.types.guard;

import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSTypeOwner;
import com.intellij.lang.javascript.psi.types.guard.operations.JSAppendReferencedPropertyToTypeOperation;
import com.intellij.lang.javascript.psi.types.guard.operations.JSNarrowTypeByHasOwnPropertyCallOperation;
import com.intellij.lang.javascript.psi.types.guard.operations.JSTypeOperation;
import com.intellij.lang.javascript.psi.types.guard.operations.JavaScriptNarrowTypeByAssignmentOperation;
import com.intellij.lang.javascript.psi.types.guard.operations.JavaScriptNarrowTypeByDiscriminantTruthinessOperation;
import com.intellij.lang.javascript.psi.types.guard.operations.JavaScriptNarrowTypeByInKeywordOperation;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JavaScriptTypeGuard extends JSControlFlowTypeGuard {
  public JavaScriptTypeGuard(@NotNull JSReferenceExpression reference) {
    super(reference);
  }

  /**
   * True when the reference has no qualifier and its target is not a JSTypeOwner that requires
   * type checking, so a null resolve result counts as allowed: an unresolved `x` gives true, while
   * `a.x` always gives false.
   */
  public static boolean useAutoVariableType(@NotNull final JSReferenceExpression reference, @Nullable final PsiElement resolveResult) {
    return reference.getQualifier() == null && !(resolveResult instanceof JSTypeOwner &&
                                                 ((JSTypeOwner)resolveResult).requiresTypeChecking());
  }

  /**
   * Equality candidates use the same test as truthiness candidates, so neither `assumeTrue` nor
   * the comparison sign affects which elements qualify.
   */
  @Override
  protected boolean isMatchingReferenceDiscriminantByEqualityCandidate(@Nullable PsiElement element,
                                                                       boolean assumeTrue,
                                                                       @NotNull IElementType sign) {
    return isMatchingReferenceDiscriminantByTruthinessCandidate(element);
  }

  @Override
  @NotNull
  protected JSTypeOperation narrowTypeByDiscriminantEquality(@NotNull JSTypeOperation prev,
                                                             boolean assumeTrue,
                                                             @NotNull IElementType sign,
                                                             @Nullable JSExpression toCheck,
                                                             @Nullable JSExpression expression) {
    // Folds the sign's negation into the branch flag so the checks below only ask whether equality
    // holds. For the true branch of `a.b != null`, true combined with the negative NE sign gives
    // false, meaning the equality with null failed.
    assumeTrue = assumeTrue != JSTypeGuardChecker.isNegativeSign(sign);
    final boolean isNonStrictEquality = sign == JSTokenTypes.EQEQ || sign == JSTokenTypes.NE;

    // Only a loose comparison (`==` or `!=`) whose equality with null or undefined fails on a
    // reference appends that referenced property; strict comparisons and all other cases keep the
    // previous operation.
    if (!assumeTrue && isNonStrictEquality && JSTypeGuardChecker.isUndefinedOrNullExpression(toCheck) &&
        expression instanceof JSReferenceExpression) {
      return new JSAppendReferencedPropertyToTypeOperation(prev, (JSReferenceExpression)expression);
    }

    return prev;
  }

  /**
   * Returning false switches off the base class's generic discriminant match for this guard; the
   * base implementation is still reached through the truthiness hook below via super.
   */
  @Override
  protected boolean isMatchingReferenceDiscriminantCandidate(@Nullable final PsiElement expression) {
    return false;
  }

  @Override
  protected boolean isMatchingReferenceDiscriminantByTruthinessCandidate(@Nullable final PsiElement expression) {
    return super.isMatchingReferenceDiscriminantCandidate(expression);
  }

  @Override
  @NotNull
  protected JSTypeOperation createNarrowByCallExpressionOperation(@NotNull JSTypeOperation prevType,
                                                                  @NotNull JSCallExpression expr,
                                                                  boolean assumeTrue) {
    // Narrows only in the true branch and only for the shape `ref.hasOwnProperty("name")`: one
    // string-literal argument, a method named `hasOwnProperty`, and a qualifier matching the
    // guarded reference. Any mismatch returns the previous operation, so `ref.hasOwnProperty(key)`
    // with a variable key does nothing.
    if (!assumeTrue) return prevType;

    final JSExpression[] arguments = expr.getArguments();
    if (arguments.length != 1) return prevType;

    final JSExpression argument = arguments[0];
    if (!(argument instanceof JSLiteralExpression) || !((JSLiteralExpression)argument).isStringLiteral()) return prevType;

    final JSExpression methodExpression = expr.getMethodExpression();
    if (!(methodExpression instanceof JSReferenceExpression)) return prevType;

    final String name = ((JSReferenceExpression)methodExpression).getReferenceName();
    if (!"hasOwnProperty".equals(name)) return prevType;

    final JSExpression qualifier = ((JSReferenceExpression)methodExpression).getQualifier();
    if (!isMatchingReference(myReference, qualifier)) return prevType;

    final String value = ((JSLiteralExpression)argument).getStringValue();
    // An empty or whitespace-only string such as `" "` is ignored.
    if (StringUtil.isEmptyOrSpaces(value)) return prevType;

    return new JSNarrowTypeByHasOwnPropertyCallOperation(prevType, value, argument);
  }

  @Override
  @NotNull
  protected JSTypeOperation createNarrowTypeByDiscriminantTruthinessOperation(@NotNull JSTypeOperation prev,
                                                                              @NotNull JSReferenceExpression expression,
                                                                              boolean assumeTrue) {
    // The false branch is left unnarrowed, as is a reference whose getReferenceName returns null.
    if (!assumeTrue) return prev;

    final String name = expression.getReferenceName();
    if (name == null) return prev;

    final JavaScriptNarrowTypeByDiscriminantTruthinessOperation operation =
      new JavaScriptNarrowTypeByDiscriminantTruthinessOperation(prev, name, expression);

    return operation;
  }

  @Override
  protected boolean containsMatchingReferenceDiscriminantCandidate(@Nullable final PsiElement subElement,
                                                                   @Nullable final PsiElement callArgument) {
    return false;
  }

  @Override
  @NotNull
  protected JSTypeOperation createNarrowTypeByAssigmentOperation(@NotNull JSTypeOperation prev,
                                                                 @NotNull PsiElement assignFromSource,
                                                                 @NotNull ReadWriteAccessDetector.Access access,
                                                                 @Nullable JSExpression initializer,
                                                                 boolean isDeclarationPlace) {
    return new JavaScriptNarrowTypeByAssignmentOperation(prev, assignFromSource, access, initializer, isDeclarationPlace);
  }

  @Override
  @NotNull
  protected JSTypeOperation createNarrowTypeByInKeywordOperation(@NotNull JSTypeOperation prev,
                                                                   @NotNull PsiElement propertySource,
                                                                   @NotNull String property,
                                                                   boolean assumeTrue) {
    return new JavaScriptNarrowTypeByInKeywordOperation(prev, propertySource, property, assumeTrue);
  }
}
