// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.text;

import org.jetbrains.annotations.NotNull;

public final class CharArrayUtil {
  private CharArrayUtil() {
  }

  /**
   * The first offset at or after {@code start} where the pattern occurs; -1 when none.
   */
  public static int indexOf(@NotNull CharSequence buffer, @NotNull CharSequence pattern, int start) {
    return indexOf(buffer, pattern, start, buffer.length());
  }

  public static int indexOf(@NotNull CharSequence buffer, @NotNull CharSequence pattern, int start, int end) {
    int patternLength = pattern.length();
    for (int i = Math.max(start, 0); i <= end - patternLength; i++) {
      if (regionMatches(buffer, i, pattern)) return i;
    }
    return -1;
  }

  public static int indexOf(char @NotNull [] buffer, char symbol, int start, int end) {
    for (int i = Math.max(start, 0); i < Math.min(end, buffer.length); i++) {
      if (buffer[i] == symbol) return i;
    }
    return -1;
  }

  public static int lastIndexOf(char @NotNull [] buffer, char symbol, int start, int end) {
    for (int i = Math.min(end, buffer.length) - 1; i >= Math.max(start, 0); i--) {
      if (buffer[i] == symbol) return i;
    }
    return -1;
  }

  /**
   * The last offset where the pattern occurs ending at or before {@code maxIndex}; -1 when none.
   */
  public static int lastIndexOf(@NotNull CharSequence buffer, @NotNull CharSequence pattern, int maxIndex) {
    int patternLength = pattern.length();
    for (int i = Math.min(maxIndex, buffer.length()) - patternLength; i >= 0; i--) {
      if (regionMatches(buffer, i, pattern)) return i;
    }
    return -1;
  }

  public static boolean regionMatches(@NotNull CharSequence buffer, int offset, @NotNull CharSequence pattern) {
    if (offset < 0 || offset + pattern.length() > buffer.length()) return false;
    for (int i = 0; i < pattern.length(); i++) {
      if (buffer.charAt(offset + i) != pattern.charAt(i)) return false;
    }
    return true;
  }

  /**
   * From the offset, skips forward over the given characters; gives the first offset not among them.
   */
  public static int shiftForward(@NotNull CharSequence buffer, int offset, @NotNull String chars) {
    while (offset < buffer.length() && chars.indexOf(buffer.charAt(offset)) >= 0) offset++;
    return offset;
  }

  /**
   * From the offset, skips backward over the given characters; gives the first offset not among them (-1 at the start).
   */
  public static int shiftBackward(@NotNull CharSequence buffer, int offset, @NotNull String chars) {
    if (offset >= buffer.length()) return offset;
    while (offset >= 0 && chars.indexOf(buffer.charAt(offset)) >= 0) offset--;
    return offset;
  }

  /**
   * From the offset, moves forward to the first of the given characters (or the end).
   */
  public static int shiftForwardUntil(@NotNull CharSequence buffer, int offset, @NotNull String chars) {
    while (offset < buffer.length() && chars.indexOf(buffer.charAt(offset)) < 0) offset++;
    return offset;
  }

  /**
   * From the offset, moves backward to the first of the given characters (-1 when there is none).
   */
  public static int shiftBackwardUntil(@NotNull CharSequence buffer, int offset, @NotNull String chars) {
    if (offset >= buffer.length()) offset = buffer.length() - 1;
    while (offset >= 0 && chars.indexOf(buffer.charAt(offset)) < 0) offset--;
    return offset;
  }
}
