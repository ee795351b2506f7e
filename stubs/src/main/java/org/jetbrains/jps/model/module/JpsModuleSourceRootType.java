// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.jps.model.module;

public interface JpsModuleSourceRootType<P> {
  default boolean isForTests() {
    return false;
  }
}
