// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xdebugger.frame;

import com.intellij.xdebugger.XSourcePosition;

/**
 * Gets the places of the editor where the value of a variable is shown inline.
 */
public abstract class XInlineDebuggerDataCallback {
  public abstract void computed(XSourcePosition position);
}
