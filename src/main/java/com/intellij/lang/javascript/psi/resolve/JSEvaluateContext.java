package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.Processor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The state of one type evaluation: the file it is done for, the stack of things still to apply to
 * the type found (calls, property accesses...; the top is applied first), the reference being
 * evaluated, whether the type is only guessed, and whether the tree of other files may be read.
 */
public class JSEvaluateContext implements JSEvaluationResultContext {
  /**
   * Where an evaluation was started from. Kept for old callers; it changes nothing.
   */
  @Deprecated
  public enum JSEvaluationPlace {
    /**
     * This is the only constant, so every caller passes the same value.
     */
    DEFAULT
  }

  /**
   * The file the evaluation is done for (the file of the expression), if known.
   */
  @Nullable public final PsiFile targetFile;
  /**
   * Fixed at construction; there is no setter.
   */
  private final boolean myContextualOverloadEvaluation;
  @NotNull private final Deque<JSApplyContextElement> myElementsToApply = new ArrayDeque<>();
  @Nullable private JSReferenceExpression myProcessedExpression;
  @Nullable private PsiElement mySource;
  private boolean myTypeGuessed;
  private boolean myAstAccessForbidden;
  /**
   * Created on the first ensureProcessed call. Keys compare by identity, so equal but distinct
   * type objects are tracked apart.
   */
  @Nullable private Map<JSType, Set<List<JSApplyContextElement>>> myProcessedTypes;

  public JSEvaluateContext(@Nullable PsiFile targetFile) {
    this(targetFile, false);
  }

  public JSEvaluateContext(@Nullable PsiFile targetFile, boolean contextualOverloadEvaluation) {
    this.targetFile = targetFile;
    myContextualOverloadEvaluation = contextualOverloadEvaluation;
  }

  /**
   * A context that still has to apply what the result context had to.
   */
  @NotNull
  public static JSEvaluateContext fromEvaluationResultContext(@NotNull JSEvaluationResultContext resultContext) {
    // A context built from a result has no target file, processed expression or source.
    JSEvaluateContext context = new JSEvaluateContext(null);
    // Pushing from the bottom up leaves the result's top on top here, so the order of application
    // is kept.
    for (JSApplyContextElement element : fromBottom(resultContext)) {
      context.pushJSElementToApply(element);
    }
    context.myTypeGuessed = resultContext.isTypeGuessed();
    return context;
  }

  /**
   * Passes the result context with the element pushed on top to the consumer.
   */
  public static void processWithJSElementToApply(@NotNull JSApplyContextElement element,
                                                 @NotNull JSEvaluationResultContext resultContext,
                                                 @NotNull Consumer<? super JSEvaluationResultContext> consumer) {
    List<JSApplyContextElement> elements = fromBottom(resultContext);
    // Appended last, the element ends up on top in the snapshot's bottom-to-top order. The given
    // result context itself is not changed.
    elements.add(element);
    consumer.accept(new JSEvaluationResultContext.JSEvaluationResultContextImpl(Collections.unmodifiableList(elements),
                                                                                resultContext.isTypeGuessed()));
  }

  /**
   * The elements of the context from the bottom of its stack to the top.
   */
  @NotNull
  private static List<JSApplyContextElement> fromBottom(@NotNull JSEvaluationResultContext context) {
    List<JSApplyContextElement> elements = new ArrayList<>(context.getJSElementsToApply());
    // A running context lists from the top, so its list is reversed. Any other context is a
    // snapshot already listed bottom first. E.g. a stack C over B over A lists [C, B, A], which
    // becomes [A, B, C].
    if (context instanceof JSEvaluateContext) Collections.reverse(elements);
    return elements;
  }

  public boolean isContextualOverloadEvaluation() {
    return myContextualOverloadEvaluation;
  }

  /**
   * The stack of the elements to apply, listed from the top.
   */
  @NotNull
  @Override
  public Deque<JSApplyContextElement> getJSElementsToApply() {
    return myElementsToApply;
  }

  @Override
  public boolean isJSElementsToApplyEmpty() {
    return myElementsToApply.isEmpty();
  }

  @Nullable
  @Override
  public JSApplyContextElement peekJSElementToApply() {
    return myElementsToApply.peek();
  }

  public void pushJSElementToApply(@NotNull JSApplyContextElement element) {
    myElementsToApply.push(element);
  }

  @Nullable
  public JSApplyContextElement popJSElementToApply() {
    // Returns null on an empty stack instead of throwing.
    return myElementsToApply.poll();
  }

  /**
   * Runs the action with the element on top of the stack.
   */
  public void processWithJSElementToApply(@NotNull JSApplyContextElement element, @NotNull Runnable action) {
    int size = myElementsToApply.size();
    pushJSElementToApply(element);
    try {
      action.run();
    }
    finally {
      // Trimming to the saved size also drops anything the action pushed and left behind.
      restoreSize(size);
    }
  }

  /**
   * Runs the action with the top element taken off the stack (and put back after).
   */
  public void processWithoutTopJSElementToApply(@NotNull Runnable action) {
    processWithoutTopJSElementToApply(element -> {
      action.run();
      return true;
    });
  }

  /**
   * Gives the top element to the processor while it is taken off the stack (and put back after).
   * False when the stack is empty.
   */
  public boolean processWithoutTopJSElementToApply(@NotNull Processor<? super JSApplyContextElement> processor) {
    JSApplyContextElement top = popJSElementToApply();
    // Nothing to take off: the processor is never called.
    if (top == null) return false;
    try {
      return processor.process(top);
    }
    finally {
      // Put back even when the processor throws. If the processor left extra elements pushed, the
      // old top goes above them.
      pushJSElementToApply(top);
    }
  }

  /**
   * Runs the action with the elements of the result context pushed on top of this context's, and
   * the type guessed when it was guessed there.
   */
  public void withCombinedContext(@Nullable JSEvaluationResultContext resultContext, @NotNull Runnable action) {
    // && binds tighter: the fast path is taken when there is no result, or when it adds no
    // elements and no guess.
    if (resultContext == null || resultContext.isJSElementsToApplyEmpty() && !resultContext.isTypeGuessed()) {
      action.run();
      return;
    }
    int size = myElementsToApply.size();
    boolean wasGuessed = myTypeGuessed;
    for (JSApplyContextElement element : fromBottom(resultContext)) {
      pushJSElementToApply(element);
    }
    // Can only turn the flag on; the old value is restored below.
    myTypeGuessed |= resultContext.isTypeGuessed();
    try {
      action.run();
    }
    finally {
      restoreSize(size);
      myTypeGuessed = wasGuessed;
    }
  }

  private void restoreSize(int size) {
    while (myElementsToApply.size() > size) {
      // This only removes elements. Elements the action popped below the saved size are not put
      // back.
      myElementsToApply.pop();
    }
  }

  /**
   * Evaluates the reference: while the task runs it is the processed expression, and the task is
   * run within the complexity budget. Returns what the task returned (false when cut).
   */
  public boolean processExpression(@NotNull JSReferenceExpression expression,
                                   @NotNull JSEvaluatorComplexityTracker tracker,
                                   @NotNull Supplier<Boolean> task) {
    JSReferenceExpression prevExpression = myProcessedExpression;
    myProcessedExpression = expression;
    try {
      return tracker.runTask(task);
    }
    finally {
      // Restored so that, after a nested evaluation of another reference, the outer one is current
      // again.
      myProcessedExpression = prevExpression;
    }
  }

  /**
   * The reference expression being evaluated, if any.
   */
  @Nullable
  @Override
  public JSReferenceExpression getProcessedExpression() {
    return myProcessedExpression;
  }

  /**
   * The element the current type comes from.
   */
  @Nullable
  public PsiElement getSource() {
    return mySource;
  }

  public void setSource(@Nullable PsiElement source) {
    mySource = source;
  }

  @Override
  public boolean isTypeGuessed() {
    return myTypeGuessed;
  }

  public void setTypeIsGuessed(boolean typeGuessed) {
    myTypeGuessed = typeGuessed;
  }

  /**
   * Whether the tree (not only the stubs) of files may be read.
   */
  public boolean isAstAccessAllowed() {
    return !myAstAccessForbidden;
  }

  /**
   * Runs the action working from stubs and indexes only.
   */
  public void withAstAccessForbidden(@NotNull Runnable action) {
    boolean wasForbidden = myAstAccessForbidden;
    myAstAccessForbidden = true;
    try {
      action.run();
    }
    finally {
      // Restores the earlier value, so a nested call does not allow access again while an outer
      // call still forbids it.
      myAstAccessForbidden = wasForbidden;
    }
  }

  /**
   * True when the type was already processed with the same elements still to apply; otherwise it
   * is remembered as processed. Keeps recursive types from being walked forever.
   */
  public boolean ensureProcessed(@NotNull JSType type) {
    if (myProcessedTypes == null) myProcessedTypes = new IdentityHashMap<>();
    Set<List<JSApplyContextElement>> stacks = myProcessedTypes.computeIfAbsent(type, t -> new HashSet<>());
    // The key is a top-first copy of the stack, so later pushes and pops do not change it. Lists
    // compare element by element in order.
    return !stacks.add(new ArrayList<>(myElementsToApply));
  }
}
