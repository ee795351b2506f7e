/*
 * Builds the "get-def" command by forwarding the caller's argument list, the required stdin text
 * and the working directory unchanged to the shared base constructor.
 */
package com.intellij.lang.javascript.flow.protocol.commands;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FlowJSGetDefinitionCommand extends FlowJSCommandWithArgument {
  public static final String COMMAND_GET_DEFINITION = "get-def";

  public FlowJSGetDefinitionCommand(@NotNull List<String> args,
                                    @NotNull String inputStreamData,
                                    @NotNull String workingDirectory) {
    super(COMMAND_GET_DEFINITION, args, inputStreamData, workingDirectory);
  }
}
