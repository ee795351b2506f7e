/*
 * An immutable record of a failed attempt to list a build tool's tasks by running a command. It
 * keeps the buildfile, service, tool name, icon, message and command line. It also keeps either
 * the ExecutionException thrown on launch, or the process handler together with its captured
 * output. The constructor enforces that pairing, and getDescription turns whichever side is
 * present into text. associateWith stores the command line in a run content's user data under a
 * private key, and isAssociatedWith later checks that same object to recognise the content.
 */
package com.intellij.lang.javascript.buildTools.base;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.content.Content;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JsbtTaskListFetchFail {

  /**
   * The key is private, so only this class writes or reads the marker on a Content.
   */
  private static final Key<GeneralCommandLine> MARKER_KEY = Key.create("jsbt task list fetch: command line");

  @NotNull private final VirtualFile myBuildfile;
  @NotNull private final JsbtService myService;
  @NotNull private final String myBuildToolName;
  @Nullable private final Icon myIcon;
  @NotNull private final String myMessage;
  @NotNull private final GeneralCommandLine myCommandLine;
  @Nullable private final String myCommandLineFoldedText;
  @Nullable private final ExecutionException myExecutionException;
  @Nullable private final ProcessHandler myHandler;
  @Nullable private final ProcessOutput myOutput;

  public JsbtTaskListFetchFail(@NotNull VirtualFile buildfile,
                                      @NotNull JsbtService service,
                                      @NotNull String buildToolName,
                                      @Nullable Icon icon,
                                      @NotNull String message,
                                      @NotNull GeneralCommandLine commandLine,
                                      @Nullable String commandLineFoldedText,
                                      @Nullable ExecutionException executionException,
                                      @Nullable ProcessHandler handler,
                                      @Nullable ProcessOutput output) {
    myBuildfile = buildfile;
    myService = service;
    myBuildToolName = buildToolName;
    myIcon = icon;
    myMessage = message;
    myCommandLine = commandLine;
    myCommandLineFoldedText = commandLineFoldedText;
    // Exactly one of exception and handler must be non-null. If both are null, the two sides are
    // true and true, which are equal, so the check throws; if both are set, they are false and
    // false, which also throws.
    if ((executionException == null) == (handler == null)) {
      throw new AssertionError("ProcessHandler and ExecutionException are mutually exclusive");
    }
    myExecutionException = executionException;
    // Output must be present exactly when a handler is; a handler without output, or output
    // without a handler, is rejected.
    if ((handler == null) != (output == null)) {
      throw new AssertionError("ProcessHandler and ProcessOutput: illegal configuration");
    }
    myHandler = handler;
    myOutput = output;
  }

  @NotNull
  public VirtualFile getBuildfile() {
    return myBuildfile;
  }

  @NotNull
  public JsbtService getService() {
    return myService;
  }

  @NotNull
  public String getBuildToolName() {
    return myBuildToolName;
  }

  @Nullable
  public Icon getIcon() {
    return myIcon;
  }

  @NotNull
  public String getMessage() {
    return myMessage;
  }

  @NotNull
  public GeneralCommandLine getCommandLine() {
    return myCommandLine;
  }

  @Nullable
  public String getCommandLineFoldedText() {
    return myCommandLineFoldedText;
  }

  @Nullable
  public ProcessHandler getProcessHandler() {
    return myHandler;
  }

  @Nullable
  public ProcessOutput getProcessOutput() {
    return myOutput;
  }

  @NotNull
  public String getDescription() {
    final StringBuilder buf = new StringBuilder();
    buf.append(myMessage);
    buf.append("\nCommand: ").append(myCommandLine.getCommandLineString());
    // By the constructor's rules, an exception means there is no output, so at most one of these
    // branches adds detail.
    if (myExecutionException != null) {
      final StringWriter sw = new StringWriter();
      final PrintWriter pw = new PrintWriter(sw);
      // The stack trace goes into an in-memory writer, and the buffer is appended straight after
      // the command string.
      myExecutionException.printStackTrace(pw);
      pw.close();
      buf.append(sw.getBuffer());
    } else if (myOutput != null) {
      // Exit code, stdout and stderr come from the captured ProcessOutput, each under its own
      // heading line.
      buf.append("\nExit code: ").append(myOutput.getExitCode());
      buf.append("\nSTDOUT:\n").append(myOutput.getStdout());
      buf.append("\nSTDERR:\n").append(myOutput.getStderr());
    }
    return buf.toString();
  }

  public void associateWith(@NotNull RunContentDescriptor descriptor) {
    // The marker is the command-line object itself, stored in the attached content's user data.
    MARKER_KEY.set(descriptor.getAttachedContent(), myCommandLine);
  }

  public boolean isAssociatedWith(@NotNull RunContentDescriptor descriptor) {
    Content content = descriptor.getAttachedContent();
    // The comparison is by reference, so only content tagged by a failure holding this very
    // GeneralCommandLine matches; an equal but separate command line does not.
    return MARKER_KEY.get(content) == myCommandLine;
  }
}
