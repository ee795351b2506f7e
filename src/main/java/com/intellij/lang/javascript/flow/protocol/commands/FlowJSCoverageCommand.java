/*
 * Builds the "coverage" command from caller-supplied arguments, optional stdin text and the
 * working directory, forwarding all three unchanged to the base constructor.
 */
package com.intellij.lang.javascript.flow.protocol.commands;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowJSCoverageCommand extends FlowJSCommandWithArgument {
  public static final String COMMAND_COVERAGE = "coverage";

  public FlowJSCoverageCommand(@NotNull List<String> args,
                               @Nullable String inputStreamData,
                               @NotNull String workingDirectory) {
    // Unlike autocomplete, the stdin text may be null here.
    super(COMMAND_COVERAGE, args, inputStreamData, workingDirectory);
  }
}
