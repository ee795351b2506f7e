package com.intellij.lang.javascript.service.protocol;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A path of the local file system in a message of a language service. The service may see the file system under
 * other paths (WSL), so these paths are converted when a message is written or read, see
 * {@link com.intellij.lang.javascript.service.JSLanguageServiceUtil#createGson}.
 */
public final class LocalFilePath {
  @NotNull private final String myPath;

  /**
   * Instances come only from create, which keeps a null path null so an absent path stays absent.
   */
  private LocalFilePath(@NotNull String path) {
    myPath = path;
  }

  @NotNull
  public String getPath() {
    return myPath;
  }

  @Contract("null -> null; !null -> !null")
  @Nullable
  public static LocalFilePath create(@Nullable String path) {
    return path != null ? new LocalFilePath(path) : null;
  }

  @Contract("null -> null; !null -> !null")
  @Nullable
  public static String getPath(@Nullable LocalFilePath path) {
    return path != null ? path.myPath : null;
  }

  @Override
  public boolean equals(Object o) {
    // Equal only when the strings are equal; there is no normalising, so two spellings of one file
    // differ.
    return this == o || o instanceof LocalFilePath && myPath.equals(((LocalFilePath)o).myPath);
  }

  @Override
  public int hashCode() {
    return myPath.hashCode();
  }

  @Override
  public String toString() {
    return myPath;
  }
}
