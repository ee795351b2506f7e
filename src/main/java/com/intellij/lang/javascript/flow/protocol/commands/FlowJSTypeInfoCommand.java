/*
 * Builds the "type-at-pos" command by passing caller-supplied arguments, the required stdin text
 * and the working directory unchanged to the base constructor.
 */
package com.intellij.lang.javascript.flow.protocol.commands;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FlowJSTypeInfoCommand extends FlowJSCommandWithArgument {
  public static final String COMMAND_GET_TYPE_INFO = "type-at-pos";

  public FlowJSTypeInfoCommand(@NotNull List<String> args, @NotNull String inputStreamData, @NotNull String workingDirectory) {
    super(COMMAND_GET_TYPE_INFO, args, inputStreamData, workingDirectory);
  }
}
