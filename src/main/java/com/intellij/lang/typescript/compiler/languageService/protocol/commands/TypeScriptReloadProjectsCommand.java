package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the server read the projects again: all of them, or the project of a tsconfig file.
 */
public class TypeScriptReloadProjectsCommand extends TypeScriptCommandWithArguments<TypeScriptFileWithConfigArgs> {
  public TypeScriptReloadProjectsCommand() {
    // Empty arguments name no tsconfig, so all projects are read again.
    this(new TypeScriptFileWithConfigArgs());
  }

  public TypeScriptReloadProjectsCommand(@NotNull TypeScriptFileWithConfigArgs arguments) {
    super("reloadProjects", arguments);
  }
}
