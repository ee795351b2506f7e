/*
 * Each media type carries the groups it belongs to, passed as varargs and returned by
 * getSupportedGroups. fromString matches constant names case-insensitively after trimming, and
 * toString prints the lower-case name, so "Screen" parses to SCREEN and prints back as "screen".
 */
package com.intellij.psi.css.descriptor;

import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Media types, with the media groups each belongs to.
 */
public enum CssMediaType {
  /**
   * ALL carries only the ALL group, not the union of the groups listed below.
   */
  ALL(CssMediaGroup.ALL),
  SCREEN(CssMediaGroup.CONTINUOUS, CssMediaGroup.VISUAL, CssMediaGroup.BITMAP, CssMediaGroup.INTERACTIVE, CssMediaGroup.STATIC),
  PRINT(CssMediaGroup.PAGED, CssMediaGroup.VISUAL, CssMediaGroup.BITMAP, CssMediaGroup.STATIC),
  SPEECH(CssMediaGroup.CONTINUOUS, CssMediaGroup.SPEECH, CssMediaGroup.INTERACTIVE, CssMediaGroup.STATIC),
  AURAL(CssMediaGroup.CONTINUOUS, CssMediaGroup.AUDIO, CssMediaGroup.INTERACTIVE, CssMediaGroup.STATIC),
  BRAILLE(CssMediaGroup.CONTINUOUS, CssMediaGroup.TACTILE, CssMediaGroup.GRID, CssMediaGroup.INTERACTIVE, CssMediaGroup.STATIC),
  EMBOSSED(CssMediaGroup.PAGED, CssMediaGroup.TACTILE, CssMediaGroup.GRID, CssMediaGroup.STATIC),
  HANDHELD(CssMediaGroup.CONTINUOUS, CssMediaGroup.PAGED, CssMediaGroup.VISUAL, CssMediaGroup.AUDIO, CssMediaGroup.BITMAP,
           CssMediaGroup.GRID, CssMediaGroup.INTERACTIVE, CssMediaGroup.STATIC),
  PROJECTION(CssMediaGroup.PAGED, CssMediaGroup.VISUAL, CssMediaGroup.BITMAP, CssMediaGroup.INTERACTIVE),
  TTY(CssMediaGroup.CONTINUOUS, CssMediaGroup.VISUAL, CssMediaGroup.GRID, CssMediaGroup.INTERACTIVE, CssMediaGroup.STATIC),
  TV(CssMediaGroup.CONTINUOUS, CssMediaGroup.PAGED, CssMediaGroup.VISUAL, CssMediaGroup.AUDIO, CssMediaGroup.BITMAP,
     CssMediaGroup.INTERACTIVE, CssMediaGroup.STATIC);

  private final CssMediaGroup[] myGroups;

  CssMediaType(@NotNull CssMediaGroup... groups) {
    // The varargs array becomes the stored group list; its order is the order written in the
    // constant.
    myGroups = groups;
  }

  @NotNull
  public CssMediaGroup[] getSupportedGroups() {
    return myGroups;
  }

  /**
   * The type named in the text, case-insensitively; null for an unknown or custom name.
   */
  @Nullable
  public static CssMediaType fromString(@Nullable String text) {
    // StringUtil.isEmpty is true for both null and "", so neither reaches trim; blank text such as
    // "  " passes here but trims to "" and matches no name, giving null as well.
    if (StringUtil.isEmpty(text)) return null;
    for (CssMediaType type : values()) {
      if (type.name().equalsIgnoreCase(text.trim())) return type;
    }
    return null;
  }

  @Override
  public String toString() {
    // HANDHELD prints as "handheld", the form a stylesheet writes it in.
    return StringUtil.toLowerCase(name());
  }
}
