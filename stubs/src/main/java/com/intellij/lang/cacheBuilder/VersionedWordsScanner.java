// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang.cacheBuilder;

/**
 * A words scanner with a version: indexes built by another version are built again.
 */
public abstract class VersionedWordsScanner implements WordsScanner {
  public int getVersion() {
    return 0;
  }
}
