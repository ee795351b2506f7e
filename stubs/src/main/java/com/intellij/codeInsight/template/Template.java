// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A live template: text segments and variables, whose values are computed by expressions and then edited in turn.
 * The END variable marks where the caret ends up, the SELECTION variable stands for the selected text.
 */
public abstract class Template {
  public static final String END = "END";
  public static final String SELECTION = "SELECTION";
  public static final String SELECTION_START = "SELECTION_START";
  public static final String SELECTION_END = "SELECTION_END";

  public abstract void addTextSegment(@NotNull String text);

  /**
   * Adds the variable, and a place for it after the segments so far unless it has one already.
   */
  public abstract void addVariable(@NotNull String name,
                                   @Nullable Expression expression,
                                   @Nullable Expression defaultValueExpression,
                                   boolean isAlwaysStopAt);

  /**
   * Adds the variable with its default value, and a place for it unless it has one already.
   */
  public abstract void addVariable(@NotNull String name, @Nullable Expression defaultValueExpression, boolean isAlwaysStopAt);

  public abstract void addEndVariable();

  public abstract void addSelectionStartVariable();

  public abstract void addSelectionEndVariable();

  public abstract void setToReformat(boolean toReformat);

  public abstract void setToShortenLongNames(boolean toShortenLongNames);

  @NotNull
  public abstract String getTemplateText();
}
