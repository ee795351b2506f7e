// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xdebugger.breakpoints;

/**
 * A breakpoint the user set; its properties are the settings its type adds.
 */
public interface XBreakpoint<P extends XBreakpointProperties> {
  P getProperties();
}
