package com.intellij.javascript;

import com.intellij.execution.configurations.RunProfile;

/**
 * A run configuration of JavaScript code that may need the TypeScript sources of the project compiled before it
 * runs: the "Compile TypeScript" before-launch task is offered for it.
 */
public interface JSRunProfileWithCompileBeforeLaunchOption extends RunProfile {
}
