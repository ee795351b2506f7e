// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

/**
 * A panel section that can be collapsed by clicking its title.
 */
public class HideableDecorator {
}
