package com.intellij.lang.javascript.linter;

import com.intellij.openapi.options.ConfigurationException;

/**
 * A linter settings panel that also edits settings kept outside the state of the linter, and so applies and
 * resets them itself.
 */
public interface NewLinterView {
  boolean isModified();

  /**
   * Throws when the input is invalid, so the settings are not applied and the page stays open.
   */
  void apply() throws ConfigurationException;

  void reset();
}
