package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import org.jetbrains.annotations.NotNull;

/**
 * Asks for the completion entries at a place.
 */
public class TypeScriptCompletionsCommand extends TypeScriptCommandWithArguments<TypeScriptCompletionsRequestArgs> {
  public TypeScriptCompletionsCommand(@NotNull TypeScriptCompletionsRequestArgs arguments) {
    // The command name sent to the server; the server matches requests by this name, so it must
    // not change.
    super("completions", arguments);
  }
}
