package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextUtil;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardChecker;
import com.intellij.lang.javascript.psi.types.guard.JavaScriptTypeGuard;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiUtilCore;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The dialect-specific parts of type evaluation: narrowing types by the type guards of the code
 * flow, evaluating generics, and applying the pending context elements to a found type.
 */
public class JSTypeEvaluationHelper {
  public static final JSTypeEvaluationHelper DEFAULT = new JSTypeEvaluationHelper();

  @NotNull
  public JSGenericTypesEvaluator getGenericTypeEvaluator() {
    return TypeScriptGenericTypesEvaluator.getInstance();
  }

  /**
   * Whether the types found in this evaluation are narrowed by type guards. The flow analysis reads
   * the tree of the file, so by default not when only stubs may be read.
   */
  protected boolean shouldGetTypeFromTypeGuard(@NotNull JSEvaluateContext context) {
    // Type guards come from flow analysis over the file tree, so they are off when only stubs may
    // be read.
    return context.isAstAccessAllowed();
  }

  @NotNull
  protected JSTypeGuardChecker createGuard(@NotNull JSReferenceExpression reference,
                                           @Nullable JSType startType,
                                           @Nullable PsiElement resolveElement) {
    boolean autoVariableType = JavaScriptTypeGuard.useAutoVariableType(reference, resolveElement);
    return new JSTypeGuardChecker(reference, startType, false, autoVariableType, false);
  }

  /**
   * The type of the element as seen at the reference: the given type narrowed by the checks on the
   * way to the reference (typeof, instanceof, truthiness...). The given type when nothing narrows it.
   */
  @Nullable
  public JSType getTypeFromTypeGuard(@NotNull PsiElement namedElement,
                                     @Nullable JSReferenceExpression expression,
                                     @Nullable JSType preprocessedType,
                                     @Nullable PsiElement resolvedVariable) {
    // Without a reference there is no point in the flow to narrow at.
    if (expression == null || !JSTypeGuardChecker.isAvailable(expression, namedElement)) return preprocessedType;
    JSType narrowed = createGuard(expression, preprocessedType, resolvedVariable).getNarrowedType();
    // A null from the guard means nothing narrowed the type, so the given type stays.
    return narrowed != null ? narrowed : preprocessedType;
  }

  /**
   * The type narrowed at the reference being evaluated, when the type belongs to the element that
   * reference resolved to.
   */
  @Nullable
  public JSType getGuardedTypeByEvaluateContext(@Nullable JSType type, @NotNull JSEvaluateContext context, @Nullable PsiElement source) {
    return getGuardedTypeByEvaluateContext(type, context, source, context.getProcessedExpression());
  }

  /**
   * @param source     the element the type belongs to; the explicit type marker stands for the
   *                   element the context is at
   * @param expression the reference the type is evaluated for
   */
  @Nullable
  public JSType getGuardedTypeByEvaluateContext(@Nullable JSType type,
                                                @NotNull JSEvaluateContext context,
                                                @Nullable PsiElement source,
                                                @Nullable JSReferenceExpression expression) {
    if (expression == null || !shouldGetTypeFromTypeGuard(context)) return type;
    // The NULL_PSI_ELEMENT marker stands for the element the context itself is at.
    PsiElement resolved = source == PsiUtilCore.NULL_PSI_ELEMENT ? context.getSource() : source;
    if (resolved == null || !JSTypeGuardChecker.isAvailable(expression, resolved)) return type;
    JSType narrowed = createGuard(expression, type, resolved).getNarrowedType();
    // The result is null only when both the narrowed and the given type are null.
    return narrowed != null || type == null ? narrowed : type;
  }

  /**
   * Applies the pending elements of the context (the top first) to the type and gives the result to
   * the processor. When an element cannot be applied, nothing is given. The context is left as it
   * was.
   */
  public void applyContextAndProcess(@NotNull JSType type,
                                     @NotNull JSEvaluateContext context,
                                     @Nullable PsiElement source,
                                     @NotNull JSTypeProcessor processor) {
    // With nothing pending, the type goes straight to the processor and the context is not
    // touched.
    if (context.isJSElementsToApplyEmpty()) {
      processor.process(type, context, source);
      return;
    }
    List<JSApplyContextElement> applied = new ArrayList<>();
    JSType result = type;
    try {
      while (!context.isJSElementsToApplyEmpty()) {
        JSApplyContextElement element = context.popJSElementToApply();
        // Recorded before applying, so the finally block restores the element even if applying
        // throws or gives null.
        applied.add(element);
        result = JSApplyContextUtil.applyContextElementToType(result, element);
        // The processor is not called, but the finally block still pushes the elements back.
        if (result == null) return;
      }
      // The processor runs while these elements are off the stack, so evaluations it starts see
      // none of them pending.
      processor.process(result, context, source);
    }
    finally {
      // Pushed back in reverse pop order: with A on top of B, pushing B and then A leaves A on top
      // again.
      for (int i = applied.size() - 1; i >= 0; i--) {
        context.pushJSElementToApply(applied.get(i));
      }
    }
  }
}
