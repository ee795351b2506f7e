// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;

import java.util.*;

/**
 * A many-to-many relation between keys and values.
 */
public class BidirectionalMultiMap<K, V> {
  private final Map<K, Set<V>> myKeyToValues = new LinkedHashMap<>();
  private final Map<V, Set<K>> myValueToKeys = new LinkedHashMap<>();

  public boolean put(@NotNull K key, @NotNull V value) {
    myValueToKeys.computeIfAbsent(value, v -> new LinkedHashSet<>()).add(key);
    return myKeyToValues.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(value);
  }

  @NotNull
  public Set<V> getValues(@NotNull K key) {
    Set<V> values = myKeyToValues.get(key);
    return values == null ? Collections.emptySet() : values;
  }

  @NotNull
  public Set<K> getKeys(@NotNull V value) {
    Set<K> keys = myValueToKeys.get(value);
    return keys == null ? Collections.emptySet() : keys;
  }

  @NotNull
  public Set<K> getKeys() {
    return myKeyToValues.keySet();
  }

  @NotNull
  public Set<V> getValues() {
    return myValueToKeys.keySet();
  }

  public boolean removeKey(@NotNull K key) {
    Set<V> values = myKeyToValues.remove(key);
    if (values == null) return false;
    for (V value : values) {
      Set<K> keys = myValueToKeys.get(value);
      if (keys != null) {
        keys.remove(key);
        if (keys.isEmpty()) myValueToKeys.remove(value);
      }
    }
    return true;
  }
}
