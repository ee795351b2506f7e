// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.debugger;

import org.jetbrains.annotations.NotNull;

/**
 * A frame of the call stack of a suspended VM; line and column are 0-based.
 */
public interface CallFrame {
  int getLine();

  int getColumn();

  @NotNull
  EvaluateContext getEvaluateContext();
}
