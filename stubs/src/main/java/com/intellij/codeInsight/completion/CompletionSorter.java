// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.completion;

/**
 * Orders the items of a completion list; the order is the lookup's business, so no rules are kept here.
 */
public abstract class CompletionSorter {
}
