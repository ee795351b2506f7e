// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.containers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map holding at most the given number of entries; the oldest one goes when more are added.
 */
public class FixedHashMap<K, V> extends LinkedHashMap<K, V> {
  private final int mySize;

  public FixedHashMap(int size) {
    mySize = size;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
    return size() > mySize;
  }
}
