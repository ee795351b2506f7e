// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xdebugger.breakpoints;

import org.jetbrains.annotations.Nullable;

public interface XBreakpoint<P extends XBreakpointProperties> {
  @Nullable
  P getProperties();
}
