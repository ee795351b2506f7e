// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A URL split into scheme, authority, path and parameters (query and fragment); a local file URL has only a path.
 */
public interface Url {
  @NotNull
  String getPath();

  boolean isInLocalFileSystem();

  @NotNull
  String toDecodedForm();

  @NotNull
  String toExternalForm();

  @Nullable
  String getScheme();

  @Nullable
  String getAuthority();

  /**
   * The query and fragment, with their leading {@code ?} or {@code #}; null when there are none.
   */
  @Nullable
  String getParameters();

  @NotNull
  Url trimParameters();
}
