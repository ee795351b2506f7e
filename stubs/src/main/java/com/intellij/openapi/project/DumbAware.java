// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.project;

/**
 * Marks an extension or action that can work while indexes are being updated.
 */
public interface DumbAware {
}
