// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.hint;

/**
 * The action run when the user answers yes to a question hint; returns whether it did something.
 */
public interface QuestionAction {
  boolean execute();
}
