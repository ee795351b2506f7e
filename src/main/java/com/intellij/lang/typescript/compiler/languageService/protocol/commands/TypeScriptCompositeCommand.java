/*
 * Bundles several language service commands under the one command name "ideCompositeRequest",
 * keeping the nested commands in the order given so they can be read back through
 * getNestedCommands.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand;
import org.jetbrains.annotations.NotNull;

/**
 * Several commands the server runs as one request (see {@link TypeScriptCompositeRequest}).
 */
public class TypeScriptCompositeCommand implements JSLanguageServiceCommand {
  /**
   * The varargs array is stored as passed, not copied, so the caller's later changes to it show
   * here.
   */
  private final JSLanguageServiceCommand[] myNestedCommands;

  public TypeScriptCompositeCommand(@NotNull JSLanguageServiceCommand... nestedCommands) {
    myNestedCommands = nestedCommands;
  }

  @NotNull
  public JSLanguageServiceCommand[] getNestedCommands() {
    return myNestedCommands;
  }

  @NotNull
  @Override
  public String getCommand() {
    return "ideCompositeRequest";
  }
}
