package com.intellij.lang.javascript.refactoring.introduce;

import org.jetbrains.annotations.Nullable;

/**
 * What every introduce refactoring (variable, field, parameter) is told by its dialog or in-place
 * editor: the name, an optional declared type and whether all occurrences are replaced.
 */
public interface BaseIntroduceSettings {
  /**
   * True replaces every occurrence; false replaces only the selected expression.
   */
  boolean isReplaceAllOccurrences();

  /**
   * The in-place introducer suggests this name first and falls back to it.
   */
  String getVariableName();

  /**
   * The type to declare, as written in code; null declares none.
   */
  @Nullable
  String getVariableType();
}
