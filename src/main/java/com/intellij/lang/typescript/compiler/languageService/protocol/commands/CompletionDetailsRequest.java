package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * Asks for the details (signatures, documentation) of completion entries at a place.
 */
public class CompletionDetailsRequest extends TypeScriptCommandWithArguments<CompletionDetailsRequest.Args> {
  public CompletionDetailsRequest(@NotNull List<String> entryNames) {
    super("completionEntryDetails", new Args());
    // Only the names are set; the inherited file and place stay unset until filled in.
    arguments.entryNames = entryNames;
  }

  public static class Args extends TypeScriptFileLocationRequestArgs {
    public List<String> entryNames;
  }
}
