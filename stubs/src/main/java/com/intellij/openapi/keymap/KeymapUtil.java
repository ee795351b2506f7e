// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.keymap;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.actionSystem.Shortcut;
import com.intellij.openapi.actionSystem.ShortcutSet;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class KeymapUtil {
  private KeymapUtil() {
  }

  /**
   * No keymap is loaded: no action has a shortcut in it.
   */
  @NotNull
  public static ShortcutSet getActiveKeymapShortcuts(@Nullable String actionId) {
    return CustomShortcutSet.EMPTY;
  }

  @NotNull
  public static String getFirstKeyboardShortcutText(@Nullable AnAction action) {
    return action == null ? "" : getFirstKeyboardShortcutText(action.getShortcutSet());
  }

  @NotNull
  public static String getFirstKeyboardShortcutText(@NotNull ShortcutSet set) {
    for (Shortcut shortcut : set.getShortcuts()) {
      if (shortcut instanceof KeyboardShortcut) {
        return getShortcutText(shortcut);
      }
    }
    return "";
  }

  @NotNull
  public static String getShortcutText(@NotNull Shortcut shortcut) {
    if (!(shortcut instanceof KeyboardShortcut)) return "";
    KeyboardShortcut keyboardShortcut = (KeyboardShortcut)shortcut;
    String text = getKeystrokeText(keyboardShortcut.getFirstKeyStroke());
    KeyStroke second = keyboardShortcut.getSecondKeyStroke();
    return second == null ? text : text + ", " + getKeystrokeText(second);
  }

  @NotNull
  private static String getKeystrokeText(@NotNull KeyStroke keyStroke) {
    // Built only from the AWT key and modifier texts joined by '+', unlike the IDE, which formats
    // keystrokes its own way, for example with symbols on macOS.
    String modifiers = KeyEvent.getModifiersExText(keyStroke.getModifiers());
    String key = KeyEvent.getKeyText(keyStroke.getKeyCode());
    return modifiers.isEmpty() ? key : modifiers + "+" + key;
  }
}
