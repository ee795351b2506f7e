// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.codeStyle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Receives the options that a settings page shows.
 */
public interface CodeStyleSettingsCustomizable {
  String SPACES_AROUND_OPERATORS = "Around operators";
  String SPACES_BEFORE_PARENTHESES = "Before parentheses";
  String SPACES_BEFORE_LEFT_BRACE = "Before left brace";
  String SPACES_BEFORE_KEYWORD = "Before keywords";
  String SPACES_WITHIN = "Within";
  String SPACES_IN_TERNARY_OPERATOR = "In ternary operator (?:)";
  String SPACES_OTHER = "Other";

  String BLANK_LINES = "Blank lines";

  String WRAPPING_BRACES = "Braces placement";
  String WRAPPING_COMMENTS = "Comments";
  String WRAPPING_CALL_CHAIN = "Chained method calls";

  String[] WRAP_OPTIONS = {"Do not wrap", "Wrap if long", "Chop down if long", "Wrap always"};
  int[] WRAP_VALUES = {CommonCodeStyleSettings.DO_NOT_WRAP, CommonCodeStyleSettings.WRAP_AS_NEEDED,
    CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM | CommonCodeStyleSettings.WRAP_AS_NEEDED, CommonCodeStyleSettings.WRAP_ALWAYS};

  String[] BRACE_PLACEMENT_OPTIONS = {"End of line", "Next line if wrapped", "Next line", "Next line shifted", "Next line each shifted"};
  int[] BRACE_PLACEMENT_VALUES = {CommonCodeStyleSettings.END_OF_LINE, CommonCodeStyleSettings.NEXT_LINE_IF_WRAPPED,
    CommonCodeStyleSettings.NEXT_LINE, CommonCodeStyleSettings.NEXT_LINE_SHIFTED, CommonCodeStyleSettings.NEXT_LINE_SHIFTED2};

  enum OptionAnchor {NONE, BEFORE, AFTER}

  default void showStandardOptions(String... optionNames) {
  }

  default void showCustomOption(@NotNull Class<? extends CustomCodeStyleSettings> settingsClass,
                                @NonNls @NotNull String fieldName,
                                @NotNull String title,
                                @Nullable String groupName,
                                Object... options) {
  }

  default void renameStandardOption(@NonNls @NotNull String fieldName, @NotNull String newTitle) {
  }
}
