package com.intellij.psi.css.actions.ruleset;

import com.intellij.psi.css.CssRuleset;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Told what became of a style a StyleCreator was asked to create.
 */
public interface CreateStyleCallback {
  /**
   * Called with the selector the style got and the ruleset that was made, null when none was.
   */
  void after(@NotNull String newSelector, @Nullable CssRuleset createdRuleset);
}
