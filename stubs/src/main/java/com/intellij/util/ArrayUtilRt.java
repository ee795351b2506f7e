// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.util.Collection;

public class ArrayUtilRt {
  public static final String[] EMPTY_STRING_ARRAY = new String[0];
  public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
  public static final File[] EMPTY_FILE_ARRAY = new File[0];

  @Contract(pure = true)
  public static String @NotNull [] toStringArray(@NotNull Collection<String> collection) {
    return collection.isEmpty() ? EMPTY_STRING_ARRAY : collection.toArray(EMPTY_STRING_ARRAY);
  }
}
