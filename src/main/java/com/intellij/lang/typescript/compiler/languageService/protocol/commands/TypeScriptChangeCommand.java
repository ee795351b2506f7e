package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import org.jetbrains.annotations.NotNull;

/**
 * Changes the text of an open file in the server.
 */
public class TypeScriptChangeCommand extends TypeScriptCommandWithArguments<TypeScriptChangeRequestArgs> {
  public TypeScriptChangeCommand(@NotNull TypeScriptChangeRequestArgs arguments) {
    // The arguments replace a range of the server's copy of the file, not the file on disk.
    super("change", arguments);
  }
}
