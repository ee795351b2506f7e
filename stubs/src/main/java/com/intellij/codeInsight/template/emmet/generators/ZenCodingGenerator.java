// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template.emmet.generators;

/**
 * Turns parsed Emmet abbreviations into text for a kind of file.
 */
public abstract class ZenCodingGenerator {
}
