package com.intellij.lang.javascript.refactoring.introduceVariable;

import com.intellij.lang.javascript.refactoring.introduce.BaseIntroduceSettings;

import org.jetbrains.annotations.NotNull;

/**
 * The starting point of an in-place introduce: the settings to introduce with right away and the
 * names offered while the user edits the name.
 */
public interface InplaceSettings<S extends BaseIntroduceSettings> {
  /**
   * Names offered while the user edits in place; the array is never null, though it can be empty.
   */
  String @NotNull [] getSuggestedNames();

  /**
   * Used for the introduce right away, before the user settles on a name.
   */
  @NotNull
  S getSettings();
}
