// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.history;

public interface LocalHistoryAction {
  LocalHistoryAction NULL = () -> {
  };

  void finish();
}
