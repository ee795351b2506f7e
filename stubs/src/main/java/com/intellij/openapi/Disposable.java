// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi;

/**
 * Something that frees its resources when disposed; see {@link com.intellij.openapi.util.Disposer}.
 */
@FunctionalInterface
public interface Disposable {
  void dispose();
}
