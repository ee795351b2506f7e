// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.formatting;

/**
 * The ranges of a file that a formatting run changes.
 */
public class FormatTextRanges {
}
