/*
 * Holds one error reported by a language service as an immutable value: a start and end position,
 * a message, an optional tooltip, a category and a file path. The constructor takes one-based line
 * and column numbers and stores them zero-based, and the getters return the stored values. equals
 * and hashCode cover all eight fields, so two results with identical fields are equal and hash
 * alike.
 */
package com.intellij.lang.javascript.service;

import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.integration.JSAnnotationRangeError;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.ImmutableList;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLanguageServiceAnnotationResult implements JSAnnotationRangeError {
  protected final int myColumn;
  protected final int myLine;
  protected final int myEndLine;
  protected final int myEndColumn;
  @NotNull
  protected final String myErrorText;
  @Nullable
  protected final String myTooltipText;
  @Nullable
  protected final String myCategory;
  @Nullable
  protected final String myFileAbsoluteSystemDependPath;

  @Override
  public int getColumn() {
    return myColumn;
  }

  @Override
  public int getLine() {
    return myLine;
  }

  @Override
  @NotNull
  public String getDescription() {
    return myErrorText;
  }

  @Override
  @Nullable
  public String getTooltipText() {
    return myTooltipText;
  }

  @Override
  @Nullable
  public String getCategory() {
    return myCategory;
  }

  @Override
  @Nullable
  public String getAbsoluteFilePath() {
    return myFileAbsoluteSystemDependPath;
  }

  @Override
  public int getEndLine() {
    return myEndLine;
  }

  @Override
  public int getEndColumn() {
    return myEndColumn;
  }

  /**
   * Wraps a message with no tooltip, path or category in a one-element immutable list. Because the
   * constructor subtracts one, the zeros passed in become -1 for every line and column.
   */
  public static ImmutableList<JSAnnotationError> buildError(String text) {
    return ContainerUtil.immutableList(new JSLanguageServiceAnnotationResult(text, null, null, null, 0, 0, 0, 0));
  }

  public JSLanguageServiceAnnotationResult(@NotNull String errorText,
                                           @Nullable String tooltipText,
                                           @Nullable String fileAbsolutePath,
                                           @Nullable String category,
                                           int line,
                                           int column,
                                           int lineEnd,
                                           int columnEnd) {
    myCategory = category;
    myColumn = (column - 1);
    myLine = (line - 1);
    myEndLine = (lineEnd - 1);
    myEndColumn = (columnEnd - 1);
    myErrorText = errorText;
    myTooltipText = tooltipText;
    myFileAbsoluteSystemDependPath = fileAbsolutePath;
  }

  /**
   * The text leaves out the tooltip, although equals and hashCode include it.
   */
  @Override
  public String toString() {
    return "JSLanguageCompilerResult{" +
           "myColumn=" + myColumn +
           ", myLine=" + myLine +
           ", myEndLine=" + myEndLine +
           ", myEndColumn=" + myEndColumn +
           ", myErrorText='" + myErrorText + '\'' +
           ", myCategory='" + myCategory + '\'' +
           ", myFileAbsoluteSystemDependPath='" + myFileAbsoluteSystemDependPath + '\'' +
           '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Uses getClass rather than instanceof, so a subclass instance never equals a base-class
    // instance even when all fields match.
    if (o == null || getClass() != o.getClass()) return false;
    JSLanguageServiceAnnotationResult result = (JSLanguageServiceAnnotationResult)o;
    return myColumn == result.myColumn &&
           myLine == result.myLine &&
           myEndLine == result.myEndLine &&
           myEndColumn == result.myEndColumn &&
           Objects.equals(myErrorText, result.myErrorText) &&
           Objects.equals(myTooltipText, result.myTooltipText) &&
           Objects.equals(myCategory, result.myCategory) &&
           Objects.equals(myFileAbsoluteSystemDependPath, result.myFileAbsoluteSystemDependPath);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myColumn, myLine, myEndLine, myEndColumn, myErrorText, myTooltipText, myCategory, myFileAbsoluteSystemDependPath);
  }
}
