// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.configurations;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Looks executables up in the folders of the PATH environment variable.
 */
public final class PathEnvironmentVariableUtil {
  private PathEnvironmentVariableUtil() {
  }

  @Nullable
  public static File findInPath(@NotNull String fileBaseName) {
    return findInPath(fileBaseName, null);
  }

  @Nullable
  public static File findInPath(@NotNull String fileBaseName, @Nullable FileFilter filter) {
    List<File> files = findExeFilesInPath(true, filter, getPathVariableValue(), fileBaseName);
    return files.isEmpty() ? null : files.get(0);
  }

  @NotNull
  public static List<File> findAllExeFilesInPath(@NotNull String fileBaseName) {
    return findAllExeFilesInPath(fileBaseName, null);
  }

  @NotNull
  public static List<File> findAllExeFilesInPath(@NotNull String fileBaseName, @Nullable FileFilter filter) {
    return findExeFilesInPath(false, filter, getPathVariableValue(), fileBaseName);
  }

  @Nullable
  public static String getPathVariableValue() {
    // PATH comes from this process's environment in this stub; the IDE's version reads it through
    // its environment utility, which on some systems holds the login shell's environment instead.
    return System.getenv("PATH");
  }

  @NotNull
  private static List<File> findExeFilesInPath(boolean stopAfterFirstMatch,
                                               @Nullable FileFilter filter,
                                               @Nullable String pathEnvVarValue,
                                               @NotNull String fileBaseName) {
    List<File> result = new ArrayList<>();
    if (pathEnvVarValue == null) {
      return result;
    }
    Set<String> dirs = new LinkedHashSet<>();
    for (String dir : pathEnvVarValue.split(File.pathSeparator)) {
      if (!dir.isEmpty()) dirs.add(dir);
    }
    for (String dir : dirs) {
      File file = new File(dir, fileBaseName);
      if (file.isFile() && file.canExecute() && (filter == null || filter.accept(file))) {
        result.add(file);
        if (stopAfterFirstMatch) {
          break;
        }
      }
    }
    return result;
  }
}
