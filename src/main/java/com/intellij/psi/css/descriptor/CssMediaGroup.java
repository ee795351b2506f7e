/*
 * Enumerates the media groups a media type can belong to. fromString matches a constant name
 * case-insensitively after trimming, so " Paged " gives PAGED, and returns null for null or
 * unknown text; COMPARATOR orders groups by declaration order.
 */
package com.intellij.psi.css.descriptor;

import java.util.Comparator;

import org.jetbrains.annotations.Nullable;

/**
 * Media groups of CSS 2: the kinds of media a property is meaningful for.
 */
public enum CssMediaGroup {
  ALL,
  CONTINUOUS,
  PAGED,
  VISUAL,
  AUDIO,
  SPEECH,
  TACTILE,
  GRID,
  BITMAP,
  INTERACTIVE,
  STATIC;

  public static final CssMediaGroup[] EMPTY_ARRAY = new CssMediaGroup[0];

  public static final Comparator<CssMediaGroup> COMPARATOR = Comparator.comparingInt(CssMediaGroup::ordinal);

  @Nullable
  public static CssMediaGroup fromString(@Nullable String name) {
    if (name == null) return null;
    for (CssMediaGroup group : values()) {
      if (group.name().equalsIgnoreCase(name.trim())) return group;
    }
    return null;
  }
}
