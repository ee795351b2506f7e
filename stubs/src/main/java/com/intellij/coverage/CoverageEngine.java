// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.coverage;

/**
 * A kind of coverage (of a language or a test runner): how its data is collected and shown.
 */
public abstract class CoverageEngine {
}
