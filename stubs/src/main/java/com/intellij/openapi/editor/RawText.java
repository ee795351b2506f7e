// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.Nullable;

public class RawText {
  @Nullable
  public final String rawText;

  public RawText(@Nullable String rawText) {
    this.rawText = rawText;
  }
}
