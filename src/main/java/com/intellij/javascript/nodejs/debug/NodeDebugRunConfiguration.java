package com.intellij.javascript.nodejs.debug;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;

import org.jetbrains.annotations.Nullable;

/**
 * A run configuration that starts a Node.js process, so that it can be run with the debugger attached as well;
 * its state is a {@link NodeLocalDebugRunProfileState} or a {@link NodeLocalDebuggableRunProfileState}.
 */
public interface NodeDebugRunConfiguration extends RunConfiguration {
  /**
   * The interpreter the process runs with: by default the one of the project.
   */
  @Nullable
  default NodeJsInterpreter getInterpreter() {
    // May be null when the project has no interpreter; overriding configurations can return their
    // own.
    return NodeJsInterpreterManager.getInstance(getProject()).getInterpreter();
  }

  /**
   * Whether the options of the configuration already make Node.js listen for a debugger (e.g. "--inspect=9230"), so
   * the debugger attaches to that address instead of choosing a port.
   */
  default boolean hasConfiguredDebugAddress() {
    // With false the debugger chooses the port and passes it to the process itself.
    return false;
  }
}
