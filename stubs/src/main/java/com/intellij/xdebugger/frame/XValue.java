// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xdebugger.frame;

import org.jetbrains.annotations.NotNull;

/**
 * A value shown in a tree of the debugger.
 */
public abstract class XValue {
  /**
   * Sets the presentation of the value on the node (now or later).
   */
  public abstract void computePresentation(@NotNull XValueNode node, @NotNull XValuePlace place);
}
