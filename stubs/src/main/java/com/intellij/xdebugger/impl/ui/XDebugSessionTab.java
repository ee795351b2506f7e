// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xdebugger.impl.ui;

/**
 * The tab of a debug session in the Debug tool window.
 */
public class XDebugSessionTab {
}
