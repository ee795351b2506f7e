// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xdebugger.impl;

import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.impl.ui.XDebugSessionTab;
import org.jetbrains.annotations.Nullable;

/**
 * A debug session of the host; it has a tab once its UI is shown (never here).
 */
public abstract class XDebugSessionImpl implements XDebugSession {
  @Nullable
  public XDebugSessionTab getSessionTab() {
    return null;
  }
}
