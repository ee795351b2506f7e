// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;

public interface ShortcutSet {
  @NotNull
  Shortcut[] getShortcuts();
}
