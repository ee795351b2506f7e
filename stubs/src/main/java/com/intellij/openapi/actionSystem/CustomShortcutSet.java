// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.actionSystem;

import javax.swing.KeyStroke;

import org.jetbrains.annotations.NotNull;

public final class CustomShortcutSet implements ShortcutSet {
  public static final CustomShortcutSet EMPTY = new CustomShortcutSet();

  private final Shortcut[] myShortcuts;

  public CustomShortcutSet(@NotNull Shortcut... shortcuts) {
    myShortcuts = shortcuts.clone();
  }

  public CustomShortcutSet(@NotNull KeyStroke keyStroke) {
    this(new KeyboardShortcut(keyStroke, null));
  }

  @NotNull
  @Override
  public Shortcut[] getShortcuts() {
    return myShortcuts.clone();
  }
}
