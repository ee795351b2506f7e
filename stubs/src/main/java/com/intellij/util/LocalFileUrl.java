// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The URL of a file of the local file system: a path, system-independent.
 */
public final class LocalFileUrl implements Url {
  private final String myPath;

  public LocalFileUrl(@NotNull String path) {
    myPath = path;
  }

  @NotNull
  @Override
  public String getPath() {
    return myPath;
  }

  @Override
  public boolean isInLocalFileSystem() {
    return true;
  }

  @NotNull
  @Override
  public String toDecodedForm() {
    return myPath;
  }

  @NotNull
  @Override
  public String toExternalForm() {
    return myPath;
  }

  @Nullable
  @Override
  public String getScheme() {
    return null;
  }

  @Nullable
  @Override
  public String getAuthority() {
    return null;
  }

  @Nullable
  @Override
  public String getParameters() {
    return null;
  }

  @NotNull
  @Override
  public Url trimParameters() {
    return this;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof LocalFileUrl && myPath.equals(((LocalFileUrl)o).myPath);
  }

  @Override
  public int hashCode() {
    return myPath.hashCode();
  }

  @Override
  public String toString() {
    return toExternalForm();
  }
}
