package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import org.jetbrains.annotations.NotNull;

/**
 * Asks for the type and the documentation of the symbol at a place.
 */
public class QuickInfoCommand extends TypeScriptCommandWithArguments<TypeScriptFileLocationRequestArgs> {
  /**
   * The arguments name the file and the one-based line and offset to ask about.
   */
  public QuickInfoCommand(@NotNull TypeScriptFileLocationRequestArgs arguments) {
    super("quickinfo", arguments);
  }
}
