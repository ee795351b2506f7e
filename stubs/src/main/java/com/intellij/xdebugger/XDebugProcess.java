// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xdebugger;

import org.jetbrains.annotations.NotNull;

public abstract class XDebugProcess {
  private final XDebugSession mySession;

  protected XDebugProcess(@NotNull XDebugSession session) {
    mySession = session;
  }

  @NotNull
  public final XDebugSession getSession() {
    return mySession;
  }

  public void stop() {
  }
}
