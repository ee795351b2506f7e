// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.testframework.sm.runner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.jetbrains.annotations.NotNull;

public abstract class GeneralTestEventsProcessor {
  protected final List<SMTRunnerEventsListener> myListenerAdapters = new CopyOnWriteArrayList<>();

  public void addEventsListener(@NotNull SMTRunnerEventsListener listener) {
    myListenerAdapters.add(listener);
  }
}
