// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xdebugger.frame;

/**
 * A node of a debugger tree that gets its children later.
 */
public interface XCompositeNode {
}
