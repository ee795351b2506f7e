// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.debugger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;

/**
 * A debuggee virtual machine.
 */
public interface Vm {
  /**
   * Evaluates in the global scope; null when the VM cannot evaluate there.
   */
  @Nullable
  EvaluateContext getEvaluateContext();

  @NotNull
  ScriptManager getScriptManager();

  @NotNull
  Promise<?> setBreakOnException(@NotNull ExceptionCatchMode catchMode);
}
