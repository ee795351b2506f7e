package com.intellij.lang.javascript.flow.protocol;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.flow.FlowJSSettings;
import com.intellij.lang.javascript.flow.FlowJSSettingsManager;
import com.intellij.lang.javascript.flow.ResendingOSProcessHandler;
import com.intellij.lang.javascript.flow.flowconfig.FlowJSConfig;
import com.intellij.lang.javascript.flow.protocol.commands.FlowJSCommandWithArgument;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswerConsumer;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceProtocol;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Talks to Flow through its command line. {@link #connect()} keeps a "flow server" process running
 * for the config root; each command then runs as a separate call of the Flow executable
 * ("flow &lt;command&gt; &lt;arguments&gt;", with "--json" among the arguments) whose standard
 * output is one JSON object, the answer.
 * <p>
 * When a server for the root is already running (started outside the IDE), the started process
 * exits at once and that server is used instead: this protocol then reports
 * {@link #isUsingExternalServer()}, and once a command finds that server gone,
 * {@link #isExternalServerDisconnected()}.
 */
public class FlowJSStandardOutputProtocol implements JSLanguageServiceProtocol {
  private static final Logger LOG = Logger.getInstance(FlowJSStandardOutputProtocol.class);

  private static final String SERVER_COMMAND = "server";
  /**
   * The line the server logs once its first check is done.
   */
  private static final String SERVER_READY_TEXT = "Server is READY";
  /**
   * What the server prints, before it exits, when another server already serves the root.
   */
  private static final String SERVER_ALREADY_RUNNING_TEXT = "already a server running";
  /**
   * Exit code of the command line when there is no server for the root and it may not start one
   * ("--no-auto-start").
   */
  private static final int NO_SERVER_RUNNING_EXIT_CODE = 6;
  /**
   * Exit code of "flow server" when the lock of the root is held by another server.
   */
  private static final int LOCK_STOLEN_EXIT_CODE = 11;
  /**
   * A large project takes minutes for its first check; commands sent meanwhile wait for the server
   * themselves, so waiting longer than this for the ready line is not needed.
   */
  private static final long READY_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(30);
  /**
   * One minute in milliseconds fits an int.
   */
  private static final int COMMAND_TIMEOUT_MILLIS = (int)TimeUnit.MINUTES.toMillis(1);

  @NotNull private final Project myProject;
  @NotNull private final FlowJSConfig myConfig;
  /**
   * Counted down by the ready line, the already-running text or the exit; only the first countdown
   * matters.
   */
  private final CountDownLatch myServerStarted = new CountDownLatch(1);
  /**
   * Everything the server printed, read under its own lock to build the start error.
   */
  private final StringBuilder myServerOutput = new StringBuilder();
  private volatile boolean myUsingExternalServer;
  private volatile boolean myExternalServerDisconnected;
  @Nullable private volatile String myInitializeError;

  public FlowJSStandardOutputProtocol(@NotNull Project project, @NotNull FlowJSConfig config) {
    myProject = project;
    myConfig = config;
  }

  /**
   * Parses text that may be only a part of a JSON document, as when output comes in chunks.
   *
   * @return the JSON element, or null when the text is not (yet) a whole JSON document
   */
  @Nullable
  public static JsonElement parseJsonSafe(@Nullable String text) {
    // Null, empty or blank text gives null without parsing.
    if (StringUtil.isEmptyOrSpaces(text)) return null;
    try {
      return new JsonParser().parse(text);
    }
    catch (JsonParseException | IllegalStateException e) {
      return null;
    }
  }

  public boolean isUsingExternalServer() {
    return myUsingExternalServer;
  }

  public boolean isExternalServerDisconnected() {
    return myExternalServerDisconnected;
  }

  @Nullable
  @Override
  public ProcessHandler connect() throws Exception {
    GeneralCommandLine commandLine = createCommandLine();
    if (commandLine == null) return null;
    String root = myConfig.getConfigDirectory().getPath();
    commandLine.addParameter(SERVER_COMMAND);
    commandLine.addParameter(root);
    commandLine.setWorkDirectory(root);

    // A resending handler, so a Flow console attached later still shows the server's startup
    // output.
    ResendingOSProcessHandler processHandler = new ResendingOSProcessHandler(commandLine);
    // Added before startNotify, so no output of the server is missed.
    processHandler.addProcessListener(new ProcessAdapter() {
      @Override
      public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
        String text = StringUtil.notNullize(event.getText());
        // Checked before the ready text: a chunk holding both counts as an external server.
        if (text.contains(SERVER_ALREADY_RUNNING_TEXT)) {
          myUsingExternalServer = true;
          myServerStarted.countDown();
        }
        else if (text.contains(SERVER_READY_TEXT)) {
          myServerStarted.countDown();
        }
        synchronized (myServerOutput) {
          myServerOutput.append(text);
        }
      }

      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        // The lock held by another server counts as an external server, like the already-running
        // text.
        if (event.getExitCode() == LOCK_STOLEN_EXIT_CODE) {
          myUsingExternalServer = true;
        }
        // Any exit ends the wait, so a server that failed to start does not hold it up for the
        // full timeout.
        myServerStarted.countDown();
      }
    });
    processHandler.startNotify();
    return processHandler;
  }

  /**
   * Waits for the server to finish its first check. A server still checking when the wait ends is
   * taken as started; a server that exited is not, unless another server serves the root.
   */
  @Override
  public boolean awaitReadyNotification(@NotNull ProcessHandler processHandler) throws Exception {
    // False when the timeout passed; that alone is not a failure.
    boolean signalled = myServerStarted.await(READY_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
    // Checked before termination: when another server serves the root, the started process exits,
    // yet the service works.
    if (myUsingExternalServer) {
      LOG.info("Flow server for " + myConfig.getConfigDirectory().getPath() + " is already running; using it");
      return true;
    }
    // A process still terminating counts as exited too.
    if (processHandler.isProcessTerminated() || processHandler.isProcessTerminating()) {
      String output;
      synchronized (myServerOutput) {
        output = myServerOutput.toString().trim();
      }
      myInitializeError = JSBundle.message("js.flow.enable.flow.service.error.message",
                                           output.isEmpty() ? "exit code " + processHandler.getExitCode() : output);
      return false;
    }
    if (!signalled) {
      LOG.debug("Flow server is still initializing; commands will wait for it");
    }
    return true;
  }

  @Nullable
  @Override
  public String getInitializeError() {
    return myInitializeError;
  }

  /**
   * Runs the command and passes its answer on before returning; nothing is left to cancel then, so
   * the returned token is null.
   *
   * @throws ExecutionException when the command does not answer with a JSON object
   */
  @Nullable
  @Override
  public Object sendCommand(@NotNull JSLanguageServiceCommand command,
                            @NotNull JSLanguageServiceObject data,
                            @Nullable JSLanguageServiceAnswerConsumer resultConsumer) throws Exception {
    if (!(command instanceof FlowJSCommandWithArgument)) {
      throw new IllegalArgumentException("Not a Flow command: " + command.getCommand());
    }
    FlowJSCommandWithArgument flowCommand = (FlowJSCommandWithArgument)command;
    GeneralCommandLine commandLine = createCommandLine();
    if (commandLine == null) {
      // createCommandLine has just set the error for a missing executable.
      throw new ExecutionException(myInitializeError);
    }
    commandLine.addParameter(flowCommand.getCommand());
    commandLine.addParameters(flowCommand.getArguments());
    commandLine.setWorkDirectory(flowCommand.getWorkingDirectory());

    CapturingProcessHandler processHandler = new CapturingProcessHandler(commandLine);
    // The input stream is closed even when there is no input, so Flow sees its end and answers.
    writeInput(processHandler, flowCommand.getInputStreamData());
    // The process is destroyed once it runs past the timeout.
    ProcessOutput output = processHandler.runProcess(COMMAND_TIMEOUT_MILLIS, true);
    if (output.isTimeout()) {
      throw new ExecutionException("Flow '" + flowCommand.getCommand() + "' did not answer in " + COMMAND_TIMEOUT_MILLIS + " ms");
    }

    // Flow answers with a JSON object also when the code has errors (then with a non-zero exit code).
    JsonElement answer = parseJsonSafe(output.getStdout());
    // A JSON array or plain value is no answer and ends as a failure below.
    if (answer instanceof JsonObject) {
      if (resultConsumer != null) {
        resultConsumer.consume(new JSLanguageServiceAnswer((JsonObject)answer));
      }
      return null;
    }

    // Exit code 6 marks the external server gone only when one was in use; for our own server the
    // failure is just thrown.
    if (myUsingExternalServer && output.getExitCode() == NO_SERVER_RUNNING_EXIT_CODE) {
      myExternalServerDisconnected = true;
    }
    throw new ExecutionException("Flow '" + flowCommand.getCommand() + "' failed with exit code " + output.getExitCode() + ": " +
                                 StringUtil.notNullize(output.getStderr()).trim());
  }

  /**
   * Commands run to the end in {@link #sendCommand}, so their answers are already taken when a
   * command could be cancelled.
   */
  @Override
  public void cancelCommand(@Nullable Object cancellationToken) {
    LOG.debug("Flow command already answered; nothing to cancel");
  }

  /**
   * The whole text goes to the process before its output is read: Flow reads its standard input up
   * to the end before it answers.
   */
  private static void writeInput(@NotNull ProcessHandler processHandler, @Nullable String input) throws IOException {
    OutputStream processInput = processHandler.getProcessInput();
    // Null when the process takes no input; then nothing is written.
    if (processInput == null) return;
    try (OutputStream stream = processInput) {
      if (input != null) {
        stream.write(input.getBytes(StandardCharsets.UTF_8));
      }
    }
  }

  @Nullable
  private GeneralCommandLine createCommandLine() {
    FlowJSSettings.FlowJSExecutable executable = FlowJSSettingsManager.getInstance(myProject).getRawSettings().getFlowExecutable();
    if (executable == null) {
      myInitializeError = JSBundle.message("js.flow.enable.flow.service.error.empty");
      return null;
    }
    GeneralCommandLine commandLine = executable.createCommandLine(myProject);
    // UTF-8 both for the input written and for the JSON read back.
    commandLine.setCharset(StandardCharsets.UTF_8);
    return commandLine;
  }
}
