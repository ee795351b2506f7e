/*
 * Builds the "status" command with fixed arguments and no stdin, so only the working directory
 * varies between instances.
 */
package com.intellij.lang.javascript.flow.protocol.commands;

import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FlowJSStatusCommand extends FlowJSCommandWithArgument {

  private static final String COMMAND = "status";
  /**
   * Every instance shares this list, so two commands with equal working directories are equal.
   */
  private static final List<String> ARGS = ContainerUtil.immutableList("--json", "--no-auto-start");

  public FlowJSStatusCommand(@NotNull String workingDirectory) {
    super(COMMAND, ARGS, null, workingDirectory);
  }
}
