// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.ui;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

public class EdtInvocationManager {
  private static final EdtInvocationManager ourInstance = new EdtInvocationManager();

  @NotNull
  public static EdtInvocationManager getInstance() {
    return ourInstance;
  }

  public void invokeAndWait(@NotNull Runnable task) throws InterruptedException, InvocationTargetException {
    if (SwingUtilities.isEventDispatchThread()) {
      task.run();
      return;
    }
    SwingUtilities.invokeAndWait(task);
  }
}
