/*
 * A node in a CSS property value table, either a leaf value or a group of children, that drives
 * completion for property values. computeValuesCount walks the tree to find how many values a node
 * may take, and getCompletionCount counts how many elements of a completion context chain the node
 * has already matched. isCompleted compares these two numbers, and getVariants uses it to decide
 * whether to offer suggestions. When suggestions are due, createVariants picks them by group type.
 * The myComplete flag feeds both the size calculation and isCompleted.
 */
package com.intellij.psi.css.impl.util.table;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssPropertyValue;
import com.intellij.psi.css.CssTermType;
import com.intellij.psi.css.impl.CssTermTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CssPropertyValueImpl extends CssTableValueBase<CssPropertyValue, Object> implements CssPropertyValue {
  private String myRefName;
  /**
   * When false, isCompleted reports true for any non-empty context and computeValuesCount(true)
   * returns 0.
   */
  private boolean myComplete = true;

  public CssPropertyValueImpl(Type type) {
    super(type);
  }

  public CssPropertyValueImpl(@NonNls Object v) {
    super(v);
  }

  public boolean isComplete() {
    return myComplete;
  }

  public void setComplete(boolean complete) {
    myComplete = complete;
  }

  @Nullable
  public String getRefName() {
    return myRefName;
  }

  public void setRefName(@NotNull String refName) {
    myRefName = refName;
  }

  public int getMaxCompletionContextLength() {
    return computeValuesCount(true);
  }

  public int getMaxValuesCount() {
    return computeValuesCount(false);
  }

  /**
   * For ANY and DEFAULT groups the children's counts are added, so leaves 1 and 1 plus a subgroup
   * of 3 give 5. Other groups take their widest child and then apply the bounds. A leaf uses only
   * its own bounds.
   */
  private int computeValuesCount(boolean completedOnly) {
    if (completedOnly && !isComplete()) {
      return 0;
    }
    if (isGroup()) {
      final Type type = getType();

      int result = 0;

      if (Type.ANY == type || Type.DEFAULT == type) {
        for (CssPropertyValue each : getChildren()) {
          // Once the sum reaches Integer.MAX_VALUE it is left there, and a child reporting
          // Integer.MAX_VALUE pins it there too.
          if (result < Integer.MAX_VALUE) {
            final int inc = each.isGroup() ? ((CssPropertyValueImpl)each).computeValuesCount(completedOnly) : 1;
            result = inc < Integer.MAX_VALUE ? result + inc : Integer.MAX_VALUE;
          }
        }
        return result;
      }
      else {
        for (CssPropertyValue each : getChildren()) {
          final int childLength = each.isGroup() ? ((CssPropertyValueImpl)each).computeValuesCount(completedOnly) : 1;
          result = result < childLength ? childLength : result;
        }

        int maxCount = getMaxCount();
        final int minCount = getMinCount();

        // With neither bound set, the group counts as its widest child, and an open upper bound
        // means no limit.
        if (minCount == -1 && maxCount == -1) {
          return result;
        }
        else if (maxCount == -1) {
          return Integer.MAX_VALUE;
        }

        // A widest child of 2 with maxCount 3 gives 6. This product is capped at Integer.MAX_VALUE,
        // so large values do not wrap.
        return (int)Math.min((long)result * maxCount, Integer.MAX_VALUE);
      }
    }
    else {
      final int maxCount = getMaxCount();
      final int minCount = getMinCount();

      // A leaf without bounds stands for one value, and a leaf with maxCount 4 stands for 4.
      if (-1 == minCount && -1 == maxCount) {
        return 1;
      }
      else if (-1 == maxCount) {
        return Integer.MAX_VALUE;
      }
      else {
        return maxCount;
      }
    }

  }

  @Override
  public int getCompletionCount(@NotNull CssCompletionContext context) {
    // Lets the user cancel this recursive walk while it runs as a progress task.
    ProgressManager.checkCanceled();

    // Callers must pass a non-empty context, which isCompleted checks before it calls here.
    assert !context.isEmpty();

    if (isGroup()) {
      final Type type = getType();
      int completionCount = 0;

      for (CssPropertyValue each : getChildren()) {
        // Only children that are themselves completed add to the count.
        int childCompletionCount = each.isCompleted(context) ? each.getCompletionCount(context) : 0;

        if (Type.ANY == type || Type.DEFAULT == type || Type.FULL_ANY == type) {
          // For these group types, completed children are summed only once the context is at least
          // as long as this group's completion length, so a shorter context yields 0.
          if (context.getLength() >= getMaxCompletionContextLength()) {
            completionCount = completionCount + childCompletionCount;
          }
        }
        else {
          final int minCount = getMinCount();
          final int maxCount = getMaxCount();

          // Without bounds the count is the best single child, and with an open upper bound the
          // method returns 0 at once.
          if (-1 == minCount && -1 == maxCount) {
            completionCount = completionCount < childCompletionCount ? childCompletionCount : completionCount;
          }
          else if (maxCount == -1) {
            return 0;
          }
          else {
            completionCount += childCompletionCount;
          }
        }
      }

      return completionCount;
    }
    else {
      // A leaf counts nothing for the current context. Otherwise it walks the context and its
      // parents, adding one for each element whose text matches, so a chain of three with two
      // matches gives 2.
      if (context.isCurrent()) return 0;

      int count = 0;
      CssCompletionContext c = context;

      while (c != null) {
        count += isValueBelongs(c.getElement()) ? 1 : 0;
        c = c.getParent();
      }

      return count;
    }
  }

  public boolean isCompleted(@NotNull CssCompletionContext context) {
    ProgressManager.checkCanceled();
    if (context.isEmpty()) return false;
    // An incomplete node is treated as already completed for any non-empty context.
    if (!isComplete()) return true;

    return getCompletionCount(context) >= getMaxCompletionContextLength();
  }

  @Nullable
  protected CssTermType getPrefixTermType() {
    final String prefix = getPrefix();
    // Only the "$number$" prefix maps to a term type, and any other prefix passes null to
    // matchesTermType.
    if (prefix != null && "$number$".equals(prefix)) return CssTermTypes.NUMBER;
    return null;
  }

  private boolean matchesContext(@NotNull final CssCompletionContext context) {
    return context.matchesTermType(getPrefixTermType());
  }

  @NotNull
  protected List<? extends CssPropertyValue> createVariants(@NotNull final CssCompletionContext context, final PsiElement contextElement) {
    // An empty context offers all children of a group, or the leaf itself.
    if (context.isEmpty()) {
      return isGroup() ? getChildren() : createValueList();
    }
    else {
      if (isGroup()) {
        switch (getType()) {
          case FULL_ANY:
          case ANY:
            return createAnyVariants(context, contextElement);
          case DEFAULT:
            return createDefaultVariants(context, contextElement);
          default:
            return createOrVariants(context, contextElement);
        }
      }
      else {
        return createValueList();
      }
    }
  }

  @NotNull
  private List<CssPropertyValue> createAnyVariants(@NotNull CssCompletionContext context, final PsiElement contextElement) {
    final int length = getChildren().size();
    int completionCount = getCompletionCount(context);

    if (completionCount < length) {
      //context exclude variants
      final List<CssPropertyValue> result = checkVariants(context, contextElement);

      if (result.isEmpty()){
        for (CssPropertyValue each : getChildren()) {
          if (!each.isCompleted(context)) result.add(each);
        }
      }
      if (result.isEmpty()){
        result.addAll(getChildren());
      }

      return result;
    }
    else {
      return Collections.emptyList();
    }
  }

  @NotNull
  private List<CssPropertyValue> createDefaultVariants(@NotNull final CssCompletionContext context, final PsiElement contextElement) {
    // A DEFAULT group with no lower bound is treated as needing one completion, an open upper
    // bound as unbounded, otherwise as needing maxCount.
    final int length = -1 == getMinCount() ? 1 : -1 == getMaxCount() ? Integer.MAX_VALUE : getMaxCount();
    final int completionCount = getCompletionCount(context);

    if (completionCount < length) {
      final List<CssPropertyValue> result = new ArrayList<>();

      // Only the first unfinished child supplies variants, so children are suggested in order.
      for (CssPropertyValue each : getChildren()) {
        if (!each.isCompleted(context)) {
          result.addAll(each.getVariants(context, contextElement));
          break;
        }
      }

      if (result.isEmpty()){
        result.addAll(getChildren());
      }

      return result;
    }
    else {
      return Collections.emptyList();
    }
  }

  @NotNull
  private List<CssPropertyValue> createOrVariants(@NotNull final CssCompletionContext context, final PsiElement contextElement) {
    // A group with no bounds, or with an open upper bound, stops after one completion, and
    // otherwise after maxCount completions.
    final int length = getMinCount() == -1 ? 1 : getMaxCount() == -1 ? 1 : getMaxCount();
    final int completionCount = getCompletionCount(context);
    if (completionCount < length) {
      final List<CssPropertyValue> result = checkVariants(context, contextElement);

      // When no child supplies anything, the group offers itself.
      if (result.isEmpty()){
        return createValueList();
      }
      return result;
    }
    else {
      return Collections.emptyList();
    }
  }

  /**
   * Returns a mutable list, because createAnyVariants appends to it. In the current context every
   * unfinished child contributes, and otherwise only those matching the context element.
   */
  private List<CssPropertyValue> checkVariants(final CssCompletionContext context, final PsiElement contextElement) {
    final List<CssPropertyValue> result = new ArrayList<>();
    for (CssPropertyValue each : getChildren()) {
      if (!each.isCompleted(context)) {
        if(context.isCurrent() || each.isValueBelongs(context.getElement())) result.addAll(each.getVariants(context, contextElement));
      }
    }
    return result;
  }

  public boolean isValueBelongs(@Nullable PsiElement element) {
    if (element == null) return false;

    if (isGroup()) {
      boolean belongs = false;

      for (CssPropertyValue each : getChildren()) {
        // The non-short-circuit |= visits every child, and a single match is enough.
        belongs |= each.isValueBelongs(element);
      }

      return belongs;
    }
    else {
      final Object value = getValue();
      if (value instanceof String) {
        // The match ignores case, so the text "Bold" matches the value "bold". Values that are not
        // strings never match.
        return ((String)value).equalsIgnoreCase(element.getText());
      }
      return false;
    }
  }

  private List<CssPropertyValue> createValueList() {
    // Wrapped in an ArrayList so that callers can add to the result.
    return new ArrayList<>(Collections.singletonList(this));
  }

  @NotNull
  public List<? extends CssPropertyValue> getVariants(@NotNull CssCompletionContext context, final PsiElement contextElement) {
    // Dynamic variants take precedence over table variants. Table variants are offered only when
    // the term type fits and the node is not yet completed.
    final List<? extends CssPropertyValue> dynamicVariants = getDynamicVariants(contextElement);
    if (!dynamicVariants.isEmpty()) return dynamicVariants;

    if (matchesContext(context) && !isCompleted(context)) return createVariants(context, contextElement);
    return Collections.emptyList();
  }

  @NotNull
  public List<? extends CssPropertyValue> getDynamicVariants(@NotNull PsiElement contextElement) {
    return Collections.emptyList();
  }
}
