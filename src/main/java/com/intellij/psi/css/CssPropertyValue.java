package com.intellij.psi.css;

import com.intellij.psi.PsiElement;
import com.intellij.psi.css.impl.util.table.CssCompletionContext;
import com.intellij.psi.css.impl.util.table.CssTableValue;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of a property's value tree in the property tables, with what completion asks of it.
 */
public interface CssPropertyValue extends CssTableValue<CssPropertyValue, Object> {
  /**
   * Whether the element (a term) is one of the values this node stands for.
   */
  boolean isValueBelongs(@Nullable PsiElement element);

  /**
   * False for nodes the tables mark as not to be completed.
   */
  boolean isComplete();

  /**
   * Whether the terms of the context already give this node all the values it takes.
   */
  boolean isCompleted(@NotNull CssCompletionContext context);

  /**
   * How many terms of the context this node accounts for.
   */
  int getCompletionCount(@NotNull CssCompletionContext context);

  /**
   * The nodes completion offers after the terms of the context.
   */
  @NotNull
  List<? extends CssPropertyValue> getVariants(@NotNull CssCompletionContext context, PsiElement contextElement);

  /**
   * Values computed at completion time (such as colors used in the project); empty for most nodes.
   */
  @NotNull
  List<? extends CssPropertyValue> getDynamicVariants(@NotNull PsiElement contextElement);

  /**
   * The longhand property this node stands for in a shorthand, or null.
   */
  @Nullable
  String getRefName();

  /**
   * The most terms the node takes; Integer.MAX_VALUE when unbounded.
   */
  int getMaxValuesCount();
}
