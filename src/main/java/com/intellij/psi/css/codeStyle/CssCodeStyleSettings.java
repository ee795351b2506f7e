package com.intellij.psi.css.codeStyle;

import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * The CSS options of Settings | Code Style.
 */
public class CssCodeStyleSettings extends CustomCodeStyleSettings {
  /**
   * These numbers are what VALUE_ALIGNMENT stores; changing one changes the meaning of saved
   * settings.
   */
  public static final int DO_NOT_ALIGN = 0;
  public static final int ALIGN_ON_COLON = 1;
  public static final int ALIGN_ON_VALUE = 2;

  /**
   * How property values line up: not at all, on the colons, or on the values.
   */
  public int VALUE_ALIGNMENT = DO_NOT_ALIGN;
  public boolean SPACE_AFTER_COLON = true;
  public boolean SPACE_BEFORE_OPENING_BRACE = true;
  /**
   * 0: the opening brace stays on the selector's line; 1: it goes on a line of its own.
   */
  public int BRACE_PLACEMENT = 0;
  public boolean ALIGN_CLOSING_BRACE_WITH_PROPERTIES = false;
  public boolean KEEP_SINGLE_LINE_BLOCKS = false;
  public int BLANK_LINES_BETWEEN_BLOCKS = 1;
  public int BLANK_LINES_AROUND_NESTED_SELECTOR = 1;

  public CssCodeStyleSettings(@NotNull CodeStyleSettings container) {
    // The tag name is the element the options are stored under.
    this("CssCodeStyleSettings", container);
  }

  /**
   * Subclasses pass their own tag name to keep a separate set of these options.
   */
  protected CssCodeStyleSettings(@NonNls @NotNull String tagName, @NotNull CodeStyleSettings container) {
    super(tagName, container);
  }
}
