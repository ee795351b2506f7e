// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xdebugger.frame.presentation;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import org.jetbrains.annotations.NotNull;

/**
 * How a value is shown in a debugger tree: parts rendered one after the other.
 */
public abstract class XValuePresentation {
  public abstract void renderValue(@NotNull XValueTextRenderer renderer);

  public interface XValueTextRenderer {
    void renderValue(@NotNull String value);

    void renderValue(@NotNull String value, @NotNull TextAttributesKey key);

    void renderComment(@NotNull String comment);
  }
}
