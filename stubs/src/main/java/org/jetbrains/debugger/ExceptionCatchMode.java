// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.debugger;

/**
 * Which thrown exceptions stop the VM.
 */
public enum ExceptionCatchMode {
  NONE, UNCAUGHT, ALL
}
