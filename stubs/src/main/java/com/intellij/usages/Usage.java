// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.usages;

/**
 * One usage shown in a usage view.
 */
public interface Usage {
  Usage[] EMPTY_ARRAY = new Usage[0];
}
