// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.editor.markup.TextAttributes;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Color;
import java.awt.Font;

public interface EditorColorsScheme {
  @Nullable
  TextAttributes getAttributes(@Nullable TextAttributesKey key);

  @NotNull
  Font getFont(@NotNull EditorFontType key);

  int getConsoleFontSize();

  @NotNull
  default Color getDefaultBackground() {
    return Color.WHITE;
  }

  @NotNull
  default Color getDefaultForeground() {
    return Color.BLACK;
  }
}
