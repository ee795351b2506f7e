// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.debugger;

import com.intellij.util.Url;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A place in a script, given by its URL (and the script when it is known); line and column are 0-based.
 */
public class Location {
  private final Url myUrl;
  private final Script myScript;
  private final int myLine;
  private final int myColumn;

  public Location(@NotNull Url url, int line, int column) {
    myUrl = url;
    myScript = null;
    myLine = line;
    myColumn = column;
  }

  public Location(@NotNull Script script, int line, int column) {
    myUrl = script.getUrl();
    myScript = script;
    myLine = line;
    myColumn = column;
  }

  @NotNull
  public Url getUrl() {
    return myUrl;
  }

  @Nullable
  public Script getScript() {
    return myScript;
  }

  public int getLine() {
    return myLine;
  }

  public int getColumn() {
    return myColumn;
  }
}
