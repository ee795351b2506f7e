// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;

public final class PathUtil {
  private PathUtil() {
  }

  /**
   * The last part of the path ("/a/b/c.txt" gives "c.txt"); a trailing separator is ignored.
   */
  @NotNull
  public static String getFileName(@NotNull String path) {
    int end = path.length();
    while (end > 1 && isSeparator(path.charAt(end - 1))) end--;
    int start = end - 1;
    while (start >= 0 && !isSeparator(path.charAt(start))) start--;
    return path.substring(start + 1, end);
  }

  /**
   * The path without its last part ("/a/b/c.txt" gives "/a/b"); "" when there is no parent.
   */
  @NotNull
  public static String getParentPath(@NotNull String path) {
    int end = path.length();
    while (end > 1 && isSeparator(path.charAt(end - 1))) end--;
    int index = end - 1;
    while (index >= 0 && !isSeparator(path.charAt(index))) index--;
    if (index < 0) return "";
    if (index == 0) return path.substring(0, 1);
    return path.substring(0, index);
  }

  /**
   * The jar or class folder the class was loaded from (null for a class of the platform).
   */
  public static String getJarPathForClass(@NotNull Class<?> aClass) {
    CodeSource source = aClass.getProtectionDomain().getCodeSource();
    URL location = source == null ? null : source.getLocation();
    if (location == null) return null;
    try {
      return new File(location.toURI()).getPath();
    }
    catch (URISyntaxException | IllegalArgumentException e) {
      return location.getPath();
    }
  }

  /**
   * Whether the name can be a file name: not empty, no separators or reserved characters; with {@code strict}
   * also no names that some systems reserve.
   */
  public static boolean isValidFileName(@NotNull String fileName, boolean strict) {
    if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) return false;
    for (int i = 0; i < fileName.length(); i++) {
      char c = fileName.charAt(i);
      if (c == '/' || c == '\\' || c == 0 || strict && (c < 32 || "<>:\"|?*".indexOf(c) >= 0)) return false;
    }
    if (strict) {
      String base = fileName.contains(".") ? fileName.substring(0, fileName.indexOf('.')) : fileName;
      if (base.toUpperCase().matches("CON|PRN|AUX|NUL|COM\\d|LPT\\d")) return false;
    }
    return true;
  }

  private static boolean isSeparator(char c) {
    return c == '/' || c == '\\';
  }
}
