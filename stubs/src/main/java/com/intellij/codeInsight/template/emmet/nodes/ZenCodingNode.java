// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template.emmet.nodes;

/**
 * A node of a parsed Emmet abbreviation.
 */
public abstract class ZenCodingNode {
}
