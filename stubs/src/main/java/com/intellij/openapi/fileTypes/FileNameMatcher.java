// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Tells whether a file name belongs to a file type.
 */
public interface FileNameMatcher {
  boolean acceptsCharSequence(@NonNls @NotNull CharSequence fileName);

  @NotNull
  String getPresentableString();
}
