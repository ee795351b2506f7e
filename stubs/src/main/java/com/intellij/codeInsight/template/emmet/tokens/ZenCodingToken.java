// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template.emmet.tokens;

/**
 * A token of an Emmet abbreviation.
 */
public abstract class ZenCodingToken {
}
