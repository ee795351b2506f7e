package com.intellij.lang.javascript.flow.protocol.commands;

import com.intellij.lang.javascript.flow.FlowJSCliService;
import com.intellij.lang.javascript.flow.flowconfig.FlowJSConfig;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class FlowJSCheckContentsCommand extends FlowJSCommandWithArgument {
  public static final String COMMAND_CHECK_CONTENTS = "check-contents";

  public FlowJSCheckContentsCommand(@NotNull String filePath,
                                    @NotNull String workingDirectory,
                                    @NotNull FlowJSConfig config,
                                    @NotNull String fileContent) {
    // A fresh mutable list is passed so the lines below can append to the base's myArguments field
    // after super() returns.
    super(COMMAND_CHECK_CONTENTS, new ArrayList<>(), fileContent, workingDirectory);

    // Config-derived parameters come first, and the file path is appended last.
    FlowJSCliService.setCommandLineParams(myArguments, config);
    myArguments.add("--respect-pragma");
    myArguments.add(filePath);
  }
}
