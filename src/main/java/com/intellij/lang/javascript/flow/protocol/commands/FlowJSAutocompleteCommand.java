/*
 * Builds the "autocomplete" command by passing the caller's argument list, stdin text and working
 * directory unchanged to the shared base constructor.
 */
package com.intellij.lang.javascript.flow.protocol.commands;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FlowJSAutocompleteCommand extends FlowJSCommandWithArgument {
  public static final String COMMAND_AUTOCOMPLETE = "autocomplete";

  public FlowJSAutocompleteCommand(@NotNull List<String> args,
                                   @NotNull String inputStreamData,
                                   @NotNull String workingDirectory) {
    // The stdin text must not be null here, though the base also accepts null.
    super(COMMAND_AUTOCOMPLETE, args, inputStreamData, workingDirectory);
  }
}
