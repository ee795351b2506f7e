package com.intellij.psi.css.index;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The kinds of values the CSS index keeps. Each kind writes its keys with its own prefix; hex colors
 * have none, so a key without a known prefix is a color.
 */
public enum CssIndexValue {
  /**
   * COLOR's empty prefix is skipped by the loop in keyType, and it leaves the key whole in
   * realKey.
   */
  COLOR(""),
  COLOR_RGB("rgb:"),
  ANIMATION("animation:"),
  KEYFRAMES("keyframes:"),
  FONT_FAMILY("font-family:"),
  FONT_FAMILY_PACK("font-family-pack:");

  @NonNls private final String myPrefix;

  CssIndexValue(@NonNls @NotNull String prefix) {
    myPrefix = prefix;
  }

  /**
   * The index key of the value.
   */
  @NotNull
  public String indexKey(@NotNull String value) {
    return myPrefix + value;
  }

  /**
   * The kind of value of an index key.
   */
  @Nullable
  public static CssIndexValue keyType(@NotNull String key) {
    for (CssIndexValue value : values()) {
      if (!value.myPrefix.isEmpty() && key.startsWith(value.myPrefix)) return value;
    }
    // Only a key with no colon at all is a color; a key with a colon but an unknown prefix, such
    // as "foo:bar", gives null.
    return key.indexOf(':') < 0 ? COLOR : null;
  }

  /**
   * The value an index key stands for, without the prefix of its kind.
   */
  @NotNull
  public static String realKey(@NotNull String key) {
    CssIndexValue type = keyType(key);
    // For example "animation:spin" gives "spin"; a key of no kind comes back unchanged.
    return type != null ? key.substring(type.myPrefix.length()) : key;
  }
}
