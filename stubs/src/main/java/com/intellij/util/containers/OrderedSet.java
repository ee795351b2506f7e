// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.containers;

import java.util.LinkedHashSet;

/**
 * A set that keeps the order of addition.
 */
public class OrderedSet<T> extends LinkedHashSet<T> {
}
