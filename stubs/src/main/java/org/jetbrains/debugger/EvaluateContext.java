// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.debugger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.Promise;

/**
 * Where expressions are evaluated: a call frame or the global scope of a VM.
 */
public interface EvaluateContext {
  @NotNull
  Promise<EvaluateResult> evaluate(@NotNull String expression);
}
