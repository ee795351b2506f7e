// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.io;

/**
 * Writes, reads and compares index keys.
 */
public interface KeyDescriptor<T> extends DataExternalizer<T> {
  int getHashCode(T value);

  boolean isEqual(T val1, T val2);
}
