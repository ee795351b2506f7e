/*
 * Holds a command name, its argument list, optional stdin text and a working directory as a value
 * object for the language service. equals and hashCode compare all four fields, so commands built
 * from the same values are interchangeable under the cacheable command interface it implements.
 * Subclasses fix the command name and shape the arguments.
 */
package com.intellij.lang.javascript.flow.protocol.commands;

import com.intellij.lang.javascript.service.JSLanguageServiceCacheableCommand;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowJSCommandWithArgument implements JSLanguageServiceCacheableCommand {
  @NotNull private final String myCommand;
  /**
   * Protected so subclass constructors can append to it after calling super().
   */
  @NotNull protected final List<String> myArguments;
  @Nullable private final String myInputStreamData;
  @NotNull private final String myWorkingDirectory;

  public FlowJSCommandWithArgument(@NotNull String command,
                                   @NotNull List<String> args,
                                   @Nullable String inputStreamData,
                                   @NotNull String workingDirectory) {
    myCommand = command;
    // The list is kept by reference, not copied, so mutating it later changes this command's
    // equality and hash.
    myArguments = args;
    myInputStreamData = inputStreamData;
    myWorkingDirectory = workingDirectory;
  }

  @Override
  @NotNull
  public String getCommand() {
    return myCommand;
  }

  @NotNull
  public List<String> getArguments() {
    return myArguments;
  }

  @Nullable
  public String getInputStreamData() {
    return myInputStreamData;
  }

  @NotNull
  public String getWorkingDirectory() {
    return myWorkingDirectory;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Exact class comparison means a subclass instance never equals a base or sibling instance,
    // even with identical fields.
    if (o == null || getClass() != o.getClass()) return false;

    FlowJSCommandWithArgument argument = (FlowJSCommandWithArgument)o;

    // Objects.equals handles the nullable stdin text, and the lists compare element by element in
    // order.
    return Objects.equals(myCommand, argument.myCommand) &&
           Objects.equals(myArguments, argument.myArguments) &&
           Objects.equals(myInputStreamData, argument.myInputStreamData) &&
           Objects.equals(myWorkingDirectory, argument.myWorkingDirectory);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myCommand, myArguments, myInputStreamData, myWorkingDirectory);
  }
}
