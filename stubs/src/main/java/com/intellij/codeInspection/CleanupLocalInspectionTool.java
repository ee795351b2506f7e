// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInspection;

/**
 * An inspection whose fixes are safe to run in code cleanup.
 */
public interface CleanupLocalInspectionTool {
}
