package com.intellij.lang.javascript.generation;

/**
 * Which of the candidate members a generate handler takes (or preselects in its chooser).
 */
public enum ElementsToSelect {
  /**
   * Every candidate.
   */
  ALL,
  /**
   * No candidate: only what the handler generates without a choice.
   */
  NONE
}
