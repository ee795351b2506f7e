/*
 * Carries the outcome of one compilation as three lists that the constructor stores by reference,
 * without copying or checking them. The getters therefore hand back the very lists the caller
 * passed, and any later change to those lists shows through. The annotations make a null list a
 * broken contract, not a handled case.
 */
package com.intellij.lang.javascript.service;

import com.intellij.lang.javascript.integration.JSAnnotationError;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * The result of a compilation by a language service: the errors, the files it compiled and the files it wrote.
 */
public class JSLanguageServiceResultContainer {
  @NotNull private final List<JSAnnotationError> myAnnotationResults;
  @NotNull private final List<String> myProcessedFiles;
  @NotNull private final List<String> myEmittedFiles;

  public JSLanguageServiceResultContainer(@NotNull List<JSAnnotationError> annotationResults,
                                          @NotNull List<String> processedFiles,
                                          @NotNull List<String> emittedFiles) {
    myAnnotationResults = annotationResults;
    myProcessedFiles = processedFiles;
    myEmittedFiles = emittedFiles;
  }

  @NotNull
  public List<JSAnnotationError> getAnnotationResults() {
    return myAnnotationResults;
  }

  @NotNull
  public List<String> getProcessedFiles() {
    return myProcessedFiles;
  }

  @NotNull
  public List<String> getEmittedFiles() {
    return myEmittedFiles;
  }
}
