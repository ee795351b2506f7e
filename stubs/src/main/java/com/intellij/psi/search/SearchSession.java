// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.search;

/**
 * Groups the search requests of one search.
 */
public class SearchSession {
}
