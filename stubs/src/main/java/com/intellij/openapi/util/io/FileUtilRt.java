// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util.io;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

import java.io.File;

public class FileUtilRt {
  /**
   * The text after the last dot of the name ("" when there is none).
   */
  @NotNull
  @Contract(pure = true)
  public static String getExtension(@NotNull String fileName) {
    int index = fileName.lastIndexOf('.');
    if (index < 0 || fileName.indexOf('/', index) >= 0 || fileName.indexOf('\\', index) >= 0) return "";
    return fileName.substring(index + 1);
  }

  @NotNull
  @Contract(pure = true)
  public static String getNameWithoutExtension(@NotNull String name) {
    int index = name.lastIndexOf('.');
    if (index < 0 || name.indexOf('/', index) >= 0 || name.indexOf('\\', index) >= 0) return name;
    return name.substring(0, index);
  }

  @NotNull
  @Contract(pure = true)
  public static String toSystemDependentName(@NotNull String path) {
    return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
  }

  @NotNull
  @Contract(pure = true)
  public static String toSystemIndependentName(@NotNull String path) {
    return path.replace('\\', '/');
  }
}
