/*
 * A checked exception saying why the task list of one buildfile could not be fetched. A private
 * constructor and four static factories fix which data it holds: a list of invalid settings, a
 * process-level fetch failure, a plain message, or nothing beyond the file. getDescription builds
 * user text from the invalid settings if there are any, otherwise from the fetch failure.
 * Exceptions made by newBuildfileSyntaxError or newGenericException hold neither, so
 * getDescription on them reaches the AssertionError branch.
 */
package com.intellij.lang.javascript.buildTools.base;

import com.google.common.collect.ImmutableList;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JsbtTaskFetchException extends Exception {

  @NotNull private final VirtualFile myBuildfile;
  /**
   * Always non-null and immutable; it is non-empty only for exceptions built by
   * newInvalidSettings.
   */
  @NotNull private final List<JsbtInvalidSetting> myInvalidSettings;
  /**
   * Set only by newFetchFail; null for every other factory.
   */
  @Nullable private final JsbtTaskListFetchFail myFetchFail;

  private JsbtTaskFetchException(@NotNull VirtualFile buildfile,
                                 @Nullable String message,
                                 @NotNull List<JsbtInvalidSetting> invalidSettings,
                                 @Nullable JsbtTaskListFetchFail fetchFail) {
    super(message);
    myBuildfile = buildfile;
    // Guava copies the list into an immutable one, so later changes to the caller's list have no
    // effect; a null element makes copyOf throw.
    myInvalidSettings = ImmutableList.copyOf(invalidSettings);
    myFetchFail = fetchFail;
  }

  @NotNull
  public VirtualFile getBuildfile() {
    return myBuildfile;
  }

  public boolean hasInvalidSettings() {
    return !myInvalidSettings.isEmpty();
  }

  @Nullable
  public JsbtTaskListFetchFail getFetchFail() {
    return myFetchFail;
  }

  @NotNull
  public String getDescription() {
    if (!myInvalidSettings.isEmpty()) {
      // Each setting adds one line. For example, a setting named port with value 99999 and error
      // "out of range" appends "\nport:99999 (out of range)".
      final StringBuilder buf = new StringBuilder("Cannot fetch task list, because of invalid parameters:");
      for (JsbtInvalidSetting setting : myInvalidSettings) {
        buf.append("\n");
        buf.append(setting.getName());
        // A setting whose value is null prints only its name and the parenthesized error.
        if (setting.getValue() != null) {
          buf.append(":").append(setting.getValue());
        }
        buf.append(" (").append(setting.getErrorMessage()).append(")");
      }
      return buf.toString();
    } else if (myFetchFail != null) {
      return myFetchFail.getDescription();
    } else {
      throw new AssertionError("Unreachable assertion");
    }
  }

  @NotNull
  public static JsbtTaskFetchException newInvalidSettings(@NotNull VirtualFile buildfile, @NotNull List<JsbtInvalidSetting> invalidSettings) {
    return new JsbtTaskFetchException(buildfile, null, invalidSettings, null);
  }

  @NotNull
  public static JsbtTaskFetchException newBuildfileSyntaxError(@NotNull VirtualFile buildfile) {
    // The syntax-error case carries no message, settings or fetch failure; only the buildfile
    // identifies it.
    return new JsbtTaskFetchException(buildfile, null, ImmutableList.of(), null);
  }

  @NotNull
  public static JsbtTaskFetchException newGenericException(@NotNull VirtualFile buildfile, @NotNull String message) {
    return new JsbtTaskFetchException(buildfile, message, ImmutableList.of(), null);
  }

  @NotNull
  public static JsbtTaskFetchException newFetchFail(@NotNull VirtualFile buildfile,
                                                    @NotNull JsbtService service,
                                                    @NotNull String buildToolName,
                                                    @Nullable Icon icon,
                                                    @NotNull String message,
                                                    @NotNull GeneralCommandLine commandLine,
                                                    @Nullable String commandLineFoldedText,
                                                    @Nullable ExecutionException executionException,
                                                    @Nullable ProcessHandler processHandler,
                                                    @Nullable ProcessOutput processOutput) {
    // The failure's constructor checks the exception, handler and output combination, so this
    // factory can throw AssertionError before any exception object exists.
    return new JsbtTaskFetchException(
      buildfile, null, ImmutableList.of(), new JsbtTaskListFetchFail(
      buildfile, service, buildToolName, icon, message, commandLine, commandLineFoldedText,
      executionException, processHandler, processOutput
    ));
  }
}
