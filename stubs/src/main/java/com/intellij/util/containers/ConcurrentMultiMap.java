// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConcurrentMultiMap<K, V> extends MultiMap<K, V> {
  @NotNull
  @Override
  protected Map<K, Collection<V>> createMap() {
    return new ConcurrentHashMap<>();
  }

  @NotNull
  @Override
  protected Collection<V> createCollection() {
    return new CopyOnWriteArrayList<>();
  }
}
