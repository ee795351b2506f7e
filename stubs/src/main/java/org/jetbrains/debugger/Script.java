// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.debugger;

import com.intellij.util.Url;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.sourcemap.SourceMap;

/**
 * A script the VM has loaded; line and column (0-based) are where its text starts in the resource at its URL.
 */
public interface Script {
  @NotNull
  Url getUrl();

  int getLine();

  int getColumn();

  int getEndLine();

  /**
   * The source map of the script, once it has been found.
   */
  @Nullable
  SourceMap getSourceMap();
}
