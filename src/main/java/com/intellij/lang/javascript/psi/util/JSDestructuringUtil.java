package com.intellij.lang.javascript.psi.util;

import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringArray;
import com.intellij.lang.javascript.psi.JSDestructuringArrayRestElement;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyDestructuringPropertyElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyIndexedAccessToDestructuringElement;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Destructuring patterns: var {a, b: [c] = def} = x declares a and c from the value of x; the
 * same patterns on the left of an assignment ({a: o.p} = x) write existing places.
 */
public final class JSDestructuringUtil {
  private JSDestructuringUtil() {
  }

  /**
   * Whether the element is a part of a destructuring pattern (a pattern, a property of it, a rest
   * element, or a pattern with its value).
   */
  @Contract("null -> false")
  public static boolean isDestructuring(@Nullable PsiElement element) {
    // Null and any other element fail every instanceof test and give false, as the contract
    // states.
    return element instanceof JSDestructuringContainer ||
           element instanceof JSDestructuringProperty ||
           element instanceof JSDestructuringArrayRestElement ||
           element instanceof JSDestructuringElement;
  }

  /**
   * The nearest ancestor that is not a part of a destructuring pattern: the var statement of a
   * variable declared in a pattern, the parameter list of a parameter.
   */
  @Nullable
  public static PsiElement getParentSkippingDestructuring(@NotNull PsiElement element) {
    PsiElement parent = element.getParent();
    // Stops at the first ancestor outside the patterns; null when the walk runs past the root.
    while (isDestructuring(parent)) {
      parent = parent.getParent();
    }
    return parent;
  }

  /**
   * The value the element is destructured from: the initializer of the nearest enclosing pattern
   * that has one (a default value of a nested pattern, or the value of the whole declaration).
   */
  @Nullable
  public static JSExpression getNearestDestructuringInitializer(@NotNull PsiElement element) {
    // Only pattern-with-value nodes carry initializers, and the innermost one wins: for var {b:
    // [c] = def} = x, c gets def, not x.
    for (PsiElement parent = element.getParent(); isDestructuring(parent); parent = parent.getParent()) {
      if (parent instanceof JSDestructuringElement) {
        JSExpression initializer = ((JSDestructuringElement)parent).getInitializer();
        if (initializer != null) return initializer;
      }
    }
    return null;
  }

  /**
   * Like {@link #getNearestDestructuringInitializer}, read from the stubs when there are any.
   */
  @Nullable
  public static JSExpression getNearestInitializerStubSafely(@NotNull JSVariable variable) {
    // The variable's own default comes first: in var {a = 1} = x, a gets 1.
    JSExpression own = variable.getInitializerOrStub();
    if (own != null) return own;
    // Same walk as getNearestDestructuringInitializer, but through getInitializerOrStub so it
    // works from stubs.
    for (PsiElement parent = variable.getParent(); isDestructuring(parent); parent = parent.getParent()) {
      if (parent instanceof JSDestructuringElement) {
        JSExpression initializer = ((JSDestructuringElement)parent).getInitializerOrStub();
        if (initializer != null) return initializer;
      }
    }
    return null;
  }

  /**
   * Walks up from the element through the destructuring patterns it is in, to the first owner of a
   * value (a variable, a parameter, a pattern with its value) that the predicate accepts. For each
   * pattern crossed, the step that takes the element's part out of the owner's value (a property,
   * an index) is pushed on the context, the innermost first, so that the outermost is on top.
   * Null when no owner on the way is accepted.
   */
  @Nullable
  public static JSInitializerOwner findDestructuringParent(@NotNull PsiElement element,
                                                           @NotNull JSEvaluateContext context,
                                                           @NotNull Condition<? super JSInitializerOwner> predicate) {
    PsiElement current = element;
    while (current != null) {
      // The owner is tested before its own step is pushed, so an accepted owner adds no step for
      // itself.
      if (current instanceof JSInitializerOwner && predicate.value((JSInitializerOwner)current)) {
        return (JSInitializerOwner)current;
      }
      if (current instanceof JSDestructuringProperty) {
        context.pushJSElementToApply(new JSApplyDestructuringPropertyElement((JSDestructuringProperty)current));
      }
      PsiElement parent = current.getParent();
      // The index step is pushed by the child, since the position is the child's place in the
      // array. For var {a: [b]} = x, b pushes its index, then property a is pushed on top, so
      // applying from the top gives x.a[0].
      if (parent instanceof JSDestructuringArray) {
        context.pushJSElementToApply(new JSApplyIndexedAccessToDestructuringElement((JSDestructuringArray)parent, current));
      }
      // Leaving the patterns without an accepted owner gives null; the first non-pattern ancestor
      // is never tested.
      if (!isDestructuring(parent)) return null;
      current = parent;
    }
    return null;
  }

  /**
   * The value written to the expression when it is a target inside the pattern of a destructuring
   * assignment ([a, b] = pair, or the variable of a for-of over pairs). Null otherwise.
   */
  @Nullable
  public static JSExpression getDestructuringAssignmentSource(@NotNull PsiElement expression) {
    boolean inPattern = false;
    PsiElement current = expression;
    PsiElement parent = current.getParent();
    // Parentheses are crossed so that ([a, b]) = pair is found too.
    while (isDestructuring(parent) || parent instanceof JSParenthesizedExpression) {
      inPattern |= parent instanceof JSDestructuringContainer;
      current = parent;
      parent = parent.getParent();
    }
    // Crossing parentheses alone is not enough: (a) = x gives null.
    if (!inPattern) return null;
    // A pattern on the left of an assignment may be wrapped in a definition expression, whose
    // parent is the assignment.
    if (parent instanceof JSDefinitionExpression) {
      PsiElement assignment = parent.getParent();
      if (assignment instanceof JSAssignmentExpression) {
        return ((JSAssignmentExpression)assignment).getROperand();
      }
      return null;
    }
    // Comparing with current means only the left operand counts as written.
    if (parent instanceof JSAssignmentExpression && ((JSAssignmentExpression)parent).getLOperand() == current) {
      return ((JSAssignmentExpression)parent).getROperand();
    }
    if (parent instanceof JSForInStatement && ((JSForInStatement)parent).getVariableExpression() == current) {
      // The whole collection is returned, not a single item of it.
      return ((JSForInStatement)parent).getCollectionExpression();
    }
    return null;
  }

  /**
   * Whether the expression is a target inside the pattern of a destructuring assignment.
   */
  public static boolean parentIsDestructuringAssignmentLHS(@NotNull PsiElement expression) {
    return getDestructuringAssignmentSource(expression) != null;
  }

  /**
   * Whether the element gets a value from a destructuring assignment.
   */
  public static boolean hasDestructuringAssignment(@NotNull PsiElement element) {
    return getDestructuringAssignmentSource(element) != null;
  }

  /**
   * Whether the array literal is the value an array pattern is destructured from (var [a, b] =
   * [1, 2]), so each of its elements matters by position.
   */
  public static boolean arrayLiteralCorrespondsToDestructuringArray(@NotNull JSArrayLiteralExpression literal) {
    PsiElement parent = literal.getParent();
    while (parent instanceof JSParenthesizedExpression) parent = parent.getParent();
    if (parent instanceof JSDestructuringElement) {
      // The pattern must be an array: var {a} = [1] gives false.
      return ((JSDestructuringElement)parent).getTarget() instanceof JSDestructuringArray;
    }
    if (parent instanceof JSAssignmentExpression) {
      JSExpression left = ((JSAssignmentExpression)parent).getLOperand();
      // The left operand may be wrapped in a definition expression.
      if (left instanceof JSDefinitionExpression) left = ((JSDefinitionExpression)left).getExpression();
      return left instanceof JSDestructuringArray;
    }
    return false;
  }
}
