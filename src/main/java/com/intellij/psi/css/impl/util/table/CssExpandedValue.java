/*
 * Turns each keyword array into a new OR group holding one plain keyword leaf per entry, in array
 * order. Every create call builds fresh nodes, so changing the children or bounds of one returned
 * group leaves the groups returned by other calls untouched.
 */
package com.intellij.psi.css.impl.util.table;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Value types of the property tables that stand for a fixed set of keywords; each is expanded into
 * an OR group of those keywords.
 */
public final class CssExpandedValue {
  /**
   * The arrays are shared and only read here; the nodes built from them are new each call.
   */
  @NonNls private static final String[] BORDER_STYLES =
    {"none", "hidden", "dotted", "dashed", "solid", "double", "groove", "ridge", "inset", "outset"};
  @NonNls private static final String[] GENERIC_FONT_FAMILIES = {"serif", "sans-serif", "cursive", "fantasy", "monospace"};
  @NonNls private static final String[] ABSOLUTE_SIZES = {"xx-small", "x-small", "small", "medium", "large", "x-large", "xx-large"};
  @NonNls private static final String[] RELATIVE_SIZES = {"larger", "smaller"};
  @NonNls private static final String[] OVERFLOWS = {"visible", "hidden", "scroll", "auto"};

  private CssExpandedValue() {
  }

  @NotNull
  public static CssPropertyValueImpl createBorderStyleValue() {
    return create(BORDER_STYLES);
  }

  @NotNull
  public static CssPropertyValueImpl createGenericFontFamilyValue() {
    return create(GENERIC_FONT_FAMILIES);
  }

  @NotNull
  public static CssPropertyValueImpl createAbsoluteSizeValue() {
    return create(ABSOLUTE_SIZES);
  }

  @NotNull
  public static CssPropertyValueImpl createRelativeSizeValue() {
    return create(RELATIVE_SIZES);
  }

  @NotNull
  public static CssPropertyValueImpl createOverflowValue() {
    return create(OVERFLOWS);
  }

  @NotNull
  private static CssPropertyValueImpl create(@NotNull String... keywords) {
    // OR means one of the keywords is taken, not all of them in sequence.
    CssPropertyValueImpl result = new CssPropertyValueImpl(CssTableValue.Type.OR);
    for (String keyword : keywords) {
      // Each keyword becomes a leaf whose value is its text; e.g. OVERFLOWS yields four leaves.
      result.addChild(new CssPropertyValueImpl(keyword));
    }
    return result;
  }
}
