// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.containers;

import com.intellij.util.SmartList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.*;

/**
 * A map that also finds the keys of a value.
 */
public class BidirectionalMap<K, V> extends HashMap<K, V> {
  private final Map<V, List<K>> myValueToKeys = new HashMap<>();

  @Override
  public V put(K key, V value) {
    V old = super.put(key, value);
    if (old != null) removeKeyOfValue(old, key);
    myValueToKeys.computeIfAbsent(value, v -> new SmartList<>()).add(key);
    return old;
  }

  @Override
  @SuppressWarnings("unchecked")
  public V remove(Object key) {
    V old = super.remove(key);
    if (old != null) removeKeyOfValue(old, (K)key);
    return old;
  }

  @Override
  public void clear() {
    super.clear();
    myValueToKeys.clear();
  }

  /**
   * The keys mapped to the value, or null when there are none.
   */
  @Nullable
  public List<K> getKeysByValue(@NotNull V value) {
    return myValueToKeys.get(value);
  }

  private void removeKeyOfValue(@NotNull V value, K key) {
    List<K> keys = myValueToKeys.get(value);
    if (keys != null) {
      keys.remove(key);
      if (keys.isEmpty()) myValueToKeys.remove(value);
    }
  }
}
