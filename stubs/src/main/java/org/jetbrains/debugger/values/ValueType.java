// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.debugger.values;

/**
 * The kind of a value of the VM (only the kinds the plug-in tells apart).
 */
public enum ValueType {
  OBJECT,
  /**
   * A node of the DOM of a page.
   */
  NODE
}
