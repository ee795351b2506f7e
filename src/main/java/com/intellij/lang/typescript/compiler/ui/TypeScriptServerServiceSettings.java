/*
 * Contract for a service setting: an on/off use flag, a display title and a change tracker.
 */
package com.intellij.lang.typescript.compiler.ui;

import com.intellij.openapi.util.ModificationTracker;

import org.jetbrains.annotations.NotNull;

public interface TypeScriptServerServiceSettings {
  boolean isUseService();

  void setUseService(boolean useService);

  String getTitle();

  @NotNull
  ModificationTracker getModificationTracker();
}
