package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What was still to apply (calls, property accesses...) when a type or an element was found during
 * type evaluation: the found thing stands for the expression only once these are applied to it.
 */
public interface JSEvaluationResultContext {
  /**
   * A shared snapshot with nothing to apply and no guess; copyFrom returns it for every such
   * context.
   */
  JSEvaluationResultContext EMPTY = new JSEvaluationResultContextImpl(Collections.emptyList(), false);

  /**
   * The elements to apply. A snapshot lists them from the bottom of the stack to its top (the last
   * one is applied first); a running {@link JSEvaluateContext} lists its stack from the top.
   */
  @NotNull
  Collection<JSApplyContextElement> getJSElementsToApply();

  boolean isTypeGuessed();

  /**
   * The reference expression being evaluated; a snapshot of a context keeps none.
   */
  @Nullable
  default JSReferenceExpression getProcessedExpression() {
    return null;
  }

  default boolean isJSElementsToApplyEmpty() {
    return getJSElementsToApply().isEmpty();
  }

  /**
   * The element to apply first, null when there is none.
   */
  @Nullable
  default JSApplyContextElement peekJSElementToApply() {
    // For a snapshot the last element listed is the top. This walks the whole collection;
    // JSEvaluateContext overrides it to peek directly.
    JSApplyContextElement last = null;
    for (JSApplyContextElement element : getJSElementsToApply()) {
      last = element;
    }
    return last;
  }

  final class JSEvaluationResultContextImpl implements JSEvaluationResultContext {
    @NotNull private final List<JSApplyContextElement> myElements;
    private final boolean myTypeGuessed;

    public JSEvaluationResultContextImpl(@NotNull List<JSApplyContextElement> elements, boolean typeGuessed) {
      // The list is kept as given, not copied; copyFrom always passes unmodifiable copies.
      myElements = elements;
      myTypeGuessed = typeGuessed;
    }

    /**
     * A snapshot of the context; null for null.
     */
    @Nullable
    public static JSEvaluationResultContext copyFrom(@Nullable JSEvaluationResultContext context) {
      if (context == null) return null;
      // Checked first, because the generic path below would keep a running context's top-first
      // order.
      if (context instanceof JSEvaluateContext) return copyFrom((JSEvaluateContext)context);
      if (context.isJSElementsToApplyEmpty() && !context.isTypeGuessed()) return EMPTY;
      // Copied, so later changes to the source context do not show in the snapshot.
      return new JSEvaluationResultContextImpl(Collections.unmodifiableList(new ArrayList<>(context.getJSElementsToApply())),
                                               context.isTypeGuessed());
    }

    /**
     * A snapshot of the current state of an evaluation.
     */
    @NotNull
    public static JSEvaluationResultContext copyFrom(@NotNull JSEvaluateContext context) {
      List<JSApplyContextElement> elements = new ArrayList<>(context.getJSElementsToApply());
      // the evaluate context lists its stack from the top
      Collections.reverse(elements);
      // The same shared EMPTY that the generic path returns.
      if (elements.isEmpty() && !context.isTypeGuessed()) return EMPTY;
      return new JSEvaluationResultContextImpl(Collections.unmodifiableList(elements), context.isTypeGuessed());
    }

    @NotNull
    @Override
    public Collection<JSApplyContextElement> getJSElementsToApply() {
      return myElements;
    }

    @Override
    public boolean isTypeGuessed() {
      return myTypeGuessed;
    }
  }
}
