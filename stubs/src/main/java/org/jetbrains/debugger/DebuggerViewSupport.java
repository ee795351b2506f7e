// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.debugger;

/**
 * What a debugger plug-in adds to the host's views of call frames and values.
 */
public interface DebuggerViewSupport {
}
