// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.debugger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where the variables of a view come from: the VM, how to evaluate in it and the view support of the debugger.
 */
public interface VariableContext {
  @NotNull
  EvaluateContext getEvaluateContext();

  @NotNull
  DebuggerViewSupport getViewSupport();

  @Nullable
  Vm getVm();

  boolean watchableAsEvaluationExpression();
}
