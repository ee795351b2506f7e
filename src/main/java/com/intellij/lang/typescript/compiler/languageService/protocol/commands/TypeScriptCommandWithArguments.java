/*
 * Pairs a protocol command name with an argument object. The argument object itself is what gets
 * serialized as the request's arguments, and the command name is also the request's string form.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceSimpleCommand;
import org.jetbrains.annotations.NotNull;

/**
 * A request of the TypeScript server protocol: its command name and its arguments.
 */
public class TypeScriptCommandWithArguments<T extends JSLanguageServiceObject> implements JSLanguageServiceSimpleCommand {
  @NotNull private final String myCommand;
  /**
   * The arguments are public and final so that subclasses can fill in their fields after calling
   * super, as the request classes in this package do.
   */
  @NotNull public final T arguments;

  public TypeScriptCommandWithArguments(@NotNull String command, @NotNull T arguments) {
    myCommand = command;
    this.arguments = arguments;
  }

  @NotNull
  @Override
  public String getCommand() {
    return myCommand;
  }

  @NotNull
  @Override
  public JSLanguageServiceObject toSerializableObject() {
    // The argument object is returned as it is, with no wrapper or copy.
    return arguments;
  }

  @Override
  public String toString() {
    return myCommand;
  }
}
