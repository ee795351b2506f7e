package com.intellij.javascript.nodejs.debug;

import com.intellij.execution.configurations.RunConfiguration;

/**
 * A run configuration that starts a Node.js process, so that it can be run with the debugger attached as well;
 * its state is a {@link NodeLocalDebugRunProfileState} or a {@link NodeLocalDebuggableRunProfileState}.
 */
public interface NodeDebugRunConfiguration extends RunConfiguration {
}
