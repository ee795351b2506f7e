// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.controlflow;

import org.jetbrains.annotations.NotNull;

/**
 * The instructions of a control flow graph, in the order they were made; the first is the entry point.
 */
public interface ControlFlow {
  @NotNull
  Instruction[] getInstructions();
}
