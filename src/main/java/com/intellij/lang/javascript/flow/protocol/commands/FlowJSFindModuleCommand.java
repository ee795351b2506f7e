/*
 * Builds the "find-module" command, which never sends stdin text: the base gets null input
 * alongside the caller's arguments and working directory.
 */
package com.intellij.lang.javascript.flow.protocol.commands;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FlowJSFindModuleCommand extends FlowJSCommandWithArgument {
  public static final String COMMAND_FIND_MODULE = "find-module";

  public FlowJSFindModuleCommand(@NotNull List<String> args, @NotNull String workingDirectory) {
    super(COMMAND_FIND_MODULE, args, null, workingDirectory);
  }
}
