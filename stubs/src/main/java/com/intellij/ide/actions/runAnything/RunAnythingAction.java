// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.actions.runAnything;

import com.intellij.execution.Executor;
import com.intellij.openapi.actionSystem.DataKey;

public class RunAnythingAction {
  public static final DataKey<Executor> EXECUTOR_KEY = DataKey.create("EXECUTOR_KEY");
}
