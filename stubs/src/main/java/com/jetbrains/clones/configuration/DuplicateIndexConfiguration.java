// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.jetbrains.clones.configuration;

public interface DuplicateIndexConfiguration {
  int getWindowSize();

  void setWindowSize(int windowSize);

  boolean isEnabled();

  void setEnabled(boolean enabled);
}
