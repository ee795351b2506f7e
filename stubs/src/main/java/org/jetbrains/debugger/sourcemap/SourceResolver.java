// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.debugger.sourcemap;

import com.intellij.util.Url;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * The sources of a source map: their URLs and, when the map embeds them, their text.
 */
public class SourceResolver {
  private final List<Url> mySourceUrls;
  private final List<String> mySourceContents;

  public SourceResolver(@NotNull List<Url> sourceUrls, @Nullable List<String> sourceContents) {
    mySourceUrls = sourceUrls;
    mySourceContents = sourceContents;
  }

  /**
   * The index of the source with the URL, -1 when the map has no such source.
   */
  public int getSourceIndex(@NotNull Url url) {
    return mySourceUrls.indexOf(url);
  }

  @Nullable
  public String getSourceContent(int index) {
    return mySourceContents == null || index < 0 || index >= mySourceContents.size() ? null : mySourceContents.get(index);
  }
}
