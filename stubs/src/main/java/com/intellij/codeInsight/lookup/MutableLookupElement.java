// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.lookup;

/**
 * An item whose presentation and behaviour may still be changed after it was made.
 */
public abstract class MutableLookupElement extends LookupElement {
}
