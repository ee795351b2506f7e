// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A multimap that keeps its keys in insertion order.
 */
public class LinkedMultiMap<K, V> extends MultiMap<K, V> {
  @NotNull
  @Override
  protected Map<K, Collection<V>> createMap() {
    return new LinkedHashMap<>();
  }
}
