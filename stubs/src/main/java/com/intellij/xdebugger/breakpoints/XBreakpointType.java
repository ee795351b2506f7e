// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xdebugger.breakpoints;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A kind of breakpoints, with its id and title.
 */
public abstract class XBreakpointType<B extends XBreakpoint<P>, P extends XBreakpointProperties> {
  private final String myId;
  private final String myTitle;

  protected XBreakpointType(@NonNls @NotNull String id, @NotNull String title) {
    myId = id;
    myTitle = title;
  }

  @NotNull
  public final String getId() {
    return myId;
  }

  @NotNull
  public String getTitle() {
    return myTitle;
  }

  /**
   * The text the breakpoints dialog shows for the breakpoint.
   */
  @NotNull
  public abstract String getDisplayText(@NotNull B breakpoint);

  /**
   * The settings of a new breakpoint of the type; null when the type has none.
   */
  @Nullable
  public P createProperties() {
    return null;
  }
}
