// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.diagnostic;

/**
 * Marks exceptions that steer control flow and must not be logged.
 */
public interface ControlFlowException {
}
