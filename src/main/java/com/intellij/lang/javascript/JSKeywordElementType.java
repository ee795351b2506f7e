package com.intellij.lang.javascript;

import java.util.Locale;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Token type of a keyword; the debug name is derived from the keyword, e.g. "function" gives
 * FUNCTION_KEYWORD.
 */
public class JSKeywordElementType extends JSElementType {
  private final String myKeyword;

  public JSKeywordElementType(@NonNls @NotNull String keyword) {
    // Locale.ENGLISH keeps the upper-casing stable; under a Turkish locale "if" would not become
    // "IF".
    this(keyword, keyword.toUpperCase(Locale.ENGLISH) + "_KEYWORD");
  }

  /**
   * Lets the debug name differ from the derived one, as "object" gives OBJECT_TYPE_KEYWORD.
   */
  public JSKeywordElementType(@NonNls @NotNull String keyword, @NonNls @NotNull String debugName) {
    super(debugName);
    myKeyword = keyword;
  }

  /**
   * The text of the keyword as it appears in the source.
   */
  @NotNull
  public String getKeyword() {
    return myKeyword;
  }
}
