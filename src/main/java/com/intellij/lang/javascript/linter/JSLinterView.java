/*
 * Contract of a linter settings panel: the Swing component to show, and reading and writing the
 * enabled flag together with the linter state.
 */
package com.intellij.lang.javascript.linter;

import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

/**
 * The settings panel of a linter.
 */
public interface JSLinterView<T extends JSLinterState> {
  @NotNull
  JComponent getComponent();

  @NotNull
  ExtendedLinterState<T> getExtendedState();

  void setExtendedState(@NotNull ExtendedLinterState<T> extendedState);
}
