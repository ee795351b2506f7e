// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInspection.ex;

/**
 * A local inspection that is not run in batch mode as it is.
 */
public interface UnfairLocalInspectionTool {
}
