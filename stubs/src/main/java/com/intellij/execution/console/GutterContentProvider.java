// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.console;

/**
 * Paints the gutter of a console's history: marks beside the lines of the printed messages.
 */
public abstract class GutterContentProvider {
}
