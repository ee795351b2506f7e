// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.containers;

import java.util.HashSet;

/**
 * A hash set meant to hold few elements.
 */
public class SmartHashSet<T> extends HashSet<T> {
}
