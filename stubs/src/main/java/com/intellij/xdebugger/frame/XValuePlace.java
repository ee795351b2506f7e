// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xdebugger.frame;

/**
 * Where a value is shown: in a tree of the debugger or in the tooltip of an editor.
 */
public enum XValuePlace {
  TREE, TOOLTIP
}
