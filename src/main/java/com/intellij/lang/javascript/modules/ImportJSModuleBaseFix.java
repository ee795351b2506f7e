package com.intellij.lang.javascript.modules;

import com.intellij.codeInsight.intention.IntentionAction;

import org.jetbrains.annotations.NotNull;

/**
 * A fix that imports a module for an unresolved name (require, ES6 import or AMD dependency).
 * Inspections use the path to prefer the fixes whose module matches the name being fixed.
 */
public interface ImportJSModuleBaseFix extends IntentionAction {
  /**
   * The module path the fix writes; fixes that do not write a single path describe themselves with
   * their text.
   */
  @NotNull
  default String getPath() {
    // Fixes that don't override this use their display text in place of a path.
    return getText();
  }
}
