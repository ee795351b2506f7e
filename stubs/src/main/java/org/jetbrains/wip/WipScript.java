// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.wip;

import com.intellij.util.Url;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.Script;
import org.jetbrains.debugger.sourcemap.SourceMap;

/**
 * A script of a WebKit inspector protocol VM, with the length of its text and whether it names its URL in a
 * {@code //# sourceURL=} comment.
 */
public class WipScript implements Script {
  private final Url myUrl;
  private final int myLine;
  private final int myColumn;
  private final int myEndLine;
  private final int myLength;
  private final boolean myHasSourceURL;

  public WipScript(@NotNull Url url, int line, int column, int endLine, int length, boolean hasSourceURL) {
    myUrl = url;
    myLine = line;
    myColumn = column;
    myEndLine = endLine;
    myLength = length;
    myHasSourceURL = hasSourceURL;
  }

  @NotNull
  @Override
  public Url getUrl() {
    return myUrl;
  }

  @Override
  public int getLine() {
    return myLine;
  }

  @Override
  public int getColumn() {
    return myColumn;
  }

  @Override
  public int getEndLine() {
    return myEndLine;
  }

  /**
   * Always null in this stub; the real script can hold a loaded source map.
   */
  @Nullable
  @Override
  public SourceMap getSourceMap() {
    return null;
  }

  public int getLength() {
    return myLength;
  }

  public boolean getHasSourceURL() {
    return myHasSourceURL;
  }
}
