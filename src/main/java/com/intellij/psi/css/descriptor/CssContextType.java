package com.intellij.psi.css.descriptor;

import java.util.Comparator;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where a stylesheet element stands: in a plain ruleset (NONAME), inside an at-rule of some kind,
 * or nowhere a declaration may go (NONE).
 */
public enum CssContextType {
  ANY("*"),
  NONAME("ruleset"),
  NONE("none"),
  UNKNOWN("unknown"),
  MEDIA("@media"),
  SUPPORTS("@supports"),
  KEYFRAMES("@keyframes"),
  PAGE("@page"),
  PAGE_MARGIN("@page margin box"),
  FONT_FACE("@font-face"),
  VIEWPORT("@viewport"),
  COUNTER_STYLE("@counter-style"),
  DOCUMENT("@document"),
  REGION("@region"),
  SCOPE("@scope"),
  NAMESPACE("@namespace"),
  CHARSET("@charset"),
  IMPORT("@import"),
  JQUERY("jQuery selector");

  public static final CssContextType[] EMPTY_ARRAY = new CssContextType[0];

  /**
   * Sorts by declaration order, so reordering the constants changes sorted output.
   */
  public static final Comparator<CssContextType> COMPARATOR = Comparator.comparingInt(CssContextType::ordinal);

  /**
   * The margin boxes of a page: the at-keywords allowed inside @page.
   */
  @NonNls
  public static final String[] PAGE_MARGIN_RULES = {
    "@top-left-corner", "@top-left", "@top-center", "@top-right", "@top-right-corner",
    "@bottom-left-corner", "@bottom-left", "@bottom-center", "@bottom-right", "@bottom-right-corner",
    "@left-top", "@left-middle", "@left-bottom", "@right-top", "@right-middle", "@right-bottom"
  };

  private final String myPresentableName;

  CssContextType(@NonNls @NotNull String presentableName) {
    myPresentableName = presentableName;
  }

  @NotNull
  public String getPresentableName() {
    return myPresentableName;
  }

  /**
   * The context named in the scheme ("media", "@media", "page"...), or null for an unknown name.
   */
  @Nullable
  public static CssContextType fromString(@Nullable String name) {
    if (name == null) return null;
    // A leading "@" is ignored on both sides: "@media" and "media" both give MEDIA.
    String s = name.startsWith("@") ? name.substring(1) : name;
    for (CssContextType type : values()) {
      String presentable = type.myPresentableName.startsWith("@") ? type.myPresentableName.substring(1) : type.myPresentableName;
      // Matches the constant name with '-' read as '_' ("font-face" gives FONT_FACE) or the
      // presentable name ("ruleset" gives NONAME, "*" gives ANY). The first constant that matches
      // wins.
      if (type.name().equalsIgnoreCase(s.replace('-', '_')) || presentable.equalsIgnoreCase(s)) {
        return type;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return myPresentableName;
  }
}
