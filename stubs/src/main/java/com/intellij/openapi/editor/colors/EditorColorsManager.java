// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.editor.markup.TextAttributes;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Font;

/**
 * One plain scheme: every key shows its default attributes in a monospaced font.
 */
public class EditorColorsManager {
  private static final EditorColorsManager INSTANCE = new EditorColorsManager();

  private final EditorColorsScheme myScheme = new EditorColorsScheme() {
    @Nullable
    @Override
    public TextAttributes getAttributes(@Nullable TextAttributesKey key) {
      return key == null ? null : key.getDefaultAttributes();
    }

    @NotNull
    @Override
    public Font getFont(@NotNull EditorFontType key) {
      int style = key == EditorFontType.BOLD ? Font.BOLD
                  : key == EditorFontType.ITALIC ? Font.ITALIC
                  : key == EditorFontType.BOLD_ITALIC ? Font.BOLD | Font.ITALIC : Font.PLAIN;
      // This stub gives a fixed 12-point monospaced font, while IntelliJ uses the scheme's
      // configured font and size.
      return new Font(Font.MONOSPACED, style, 12);
    }

    @Override
    public int getConsoleFontSize() {
      return 12;
    }
  };

  @NotNull
  public static EditorColorsManager getInstance() {
    return INSTANCE;
  }

  @NotNull
  public EditorColorsScheme getGlobalScheme() {
    return myScheme;
  }

  @NotNull
  public EditorColorsScheme getSchemeForCurrentUITheme() {
    return myScheme;
  }
}
