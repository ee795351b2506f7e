// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A concurrent map with int keys.
 */
public class ConcurrentIntObjectMap<V> {
  private final ConcurrentMap<Integer, V> myMap = new ConcurrentHashMap<>();

  @Nullable
  public V get(int key) {
    return myMap.get(key);
  }

  @Nullable
  public V put(int key, @NotNull V value) {
    return myMap.put(key, value);
  }

  /**
   * Stores the value unless the key has one; gives the previous value, or null when it was stored.
   */
  @Nullable
  public V putIfAbsent(int key, @NotNull V value) {
    return myMap.putIfAbsent(key, value);
  }

  @Nullable
  public V remove(int key) {
    return myMap.remove(key);
  }

  public boolean containsKey(int key) {
    return myMap.containsKey(key);
  }

  @NotNull
  public Collection<V> values() {
    return myMap.values();
  }

  public void clear() {
    myMap.clear();
  }

  public int size() {
    return myMap.size();
  }

  public boolean isEmpty() {
    return myMap.isEmpty();
  }
}
