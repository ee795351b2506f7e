package com.intellij.lang.javascript.validation;

import com.intellij.codeInspection.SuppressIntentionAction;
import com.intellij.lang.annotation.ProblemGroup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Groups the problems the annotator reports under one inspection, with the actions that suppress
 * that inspection at the problem.
 */
public class JSAnnotatorProblemGroup implements ProblemGroup {
  /**
   * Returned as given, without a copy.
   */
  private final SuppressIntentionAction[] mySuppressActions;
  private final String myInspectionId;

  public JSAnnotatorProblemGroup(@NotNull SuppressIntentionAction[] suppressActions, @Nullable String inspectionId) {
    mySuppressActions = suppressActions;
    myInspectionId = inspectionId;
  }

  @NotNull
  public SuppressIntentionAction[] getSuppressActions() {
    return mySuppressActions;
  }

  @Nullable
  @Override
  public String getProblemName() {
    // The inspection id serves as the problem name, and may be null.
    return myInspectionId;
  }
}
