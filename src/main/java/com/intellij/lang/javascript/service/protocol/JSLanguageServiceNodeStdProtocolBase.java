/*
 * Runs a Node.js language-service child process and talks to it over stdin and stdout. connect
 * builds the command line from the project's Node interpreter and an entry-point script, then
 * returns an unstarted handler. awaitReadyNotification must come next: it starts output reading,
 * waits for a "<sessionId> ready" line, sends an initial-state JSON line, and waits for a JSON
 * reply whose success is true. After that, each complete stdout line shaped like a JSON object is
 * parsed as an answer and routed by its seq to the consumer that sendCommand stored in the shared
 * callback map.
 */
package com.intellij.lang.javascript.service.protocol;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.idea.RareLogger;
import com.intellij.javascript.nodejs.interpreter.NodeCommandLineConfigurator;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreterManager;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.service.JSLanguageServiceQueue;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Consumer;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.BaseDataReader;
import com.intellij.util.io.BaseOutputReader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSLanguageServiceNodeStdProtocolBase implements JSLanguageServiceProtocol {
  private static final Logger RARE_LOGGER = RareLogger.wrap(JSLanguageServiceQueue.LOGGER, false);
  /**
   * Never sent bare; toSystemCommand prefixes both markers with the session id, so session 42
   * expects "42 ready" or "42 error ...".
   */
  protected static final String ANSWER_READY = "ready";
  protected static final String ANSWER_ERROR = "error";
  private static final byte[] NEW_LINE = "\n".getBytes(StandardCharsets.UTF_8);

  /**
   * Called for each output chunk during a wait; it sets result to true on success and counts the
   * latch down to end the wait early.
   */
  protected interface ReadyChecker {
    void check(@NotNull ProcessEvent event, @NotNull Key outputType, @NotNull Ref<Boolean> result, @NotNull CountDownLatch countDownLatch);
  }

  @Nullable protected final String myServiceName;
  @NotNull protected final Project myProject;
  /**
   * Volatile because process-output callbacks write it while other threads read it through
   * getInitializeError.
   */
  @Nullable private volatile String myInitializeError;
  /**
   * Taken from the clock at construction; the process gets it as "-id=" and it also appears in
   * every request and in the ready/error markers.
   */
  protected final long mySessionId;
  @NotNull private final Consumer<JsonObject> myInitialStateConsumer;

  /**
   * Source of request ids, starting at 0; each sendCommand call takes the next value.
   */
  private final AtomicInteger mySeq = new AtomicInteger();
  /**
   * Set only in awaitReadyNotification; until then writeln drops everything it is given.
   */
  @Nullable private OutputStream myProcessInput;
  /**
   * Maps request seq to its consumer; senders add entries and the output listener removes them, so
   * it has to be concurrent.
   */
  protected final ConcurrentMap<Integer, JSLanguageServiceAnswerConsumer> myCallbacks = ContainerUtil.newConcurrentMap();
  /**
   * Replaced in createCommandLine by a Gson built for the chosen interpreter; this default serves
   * only before that.
   */
  @NotNull private Gson myGson = JSLanguageServiceQueue.GSON;

  public JSLanguageServiceNodeStdProtocolBase(@NotNull final Project project, @NotNull final Consumer<?> readyConsumer) {
    this(null,project, readyConsumer);
  }

  public JSLanguageServiceNodeStdProtocolBase(@Nullable final String serviceName, @NotNull final Project project, @NotNull final Consumer<?> readyConsumer) {
    mySessionId = System.currentTimeMillis();
    myServiceName = serviceName;
    myProject = project;
    // Unchecked cast: the consumer later gets the JSON object of a successful initialization
    // reply.
    myInitialStateConsumer = (Consumer<JsonObject>)readyConsumer;
  }

  @Override
  public @Nullable String getInitializeError() {
    return myInitializeError;
  }

  /**
   * The listener is added before the action runs, so output produced at once by the action is not
   * missed; the wait ends on a checker countdown, on process termination, or after 30 seconds, and
   * the result stays false unless the checker set it.
   */
  protected boolean waitingReadyNotification(@NotNull OSProcessHandler processHandler, @NotNull ThrowableRunnable<Exception> action, @NotNull ReadyChecker checker) throws Exception {
    final CountDownLatch countDownLatch = new CountDownLatch(1);
    final Ref<Boolean> result = new Ref<>(Boolean.FALSE);
    final ProcessAdapter listener = new ProcessAdapter() {
      @Override
      public void onTextAvailable(@NotNull final ProcessEvent event, @NotNull final Key outputType) {
        checker.check(event, outputType, result, countDownLatch);
      }

      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        countDownLatch.countDown();
      }
    };

    processHandler.addProcessListener(listener);
    action.run();
    JSLanguageServiceQueue.LOGGER.debug("Start waiting for ready start");
    // The await result is ignored: a timeout simply falls through and returns whatever the checker
    // has set so far.
    countDownLatch.await(30, TimeUnit.SECONDS);

    JSLanguageServiceQueue.LOGGER.debug("End waiting for process starting. Result " + result.get());
    // Removing the listener keeps later output from reaching this checker once the phase is over.
    processHandler.removeProcessListener(listener);

    return result.get();
  }

  @NotNull
  protected final GeneralCommandLine createCommandLine() {
    final NodeJsInterpreter nodeJsInterpreter = getInterpreter();

    if (nodeJsInterpreter == null) {
      // Recorded before throwing so that getInitializeError can report why startup failed.
      myInitializeError = JSBundle.message("javascript.service.node.error");
      throw new RuntimeException(myInitializeError);
    }

    // Must happen before the initial state or any request is serialized, since both use myGson.
    myGson = JSLanguageServiceUtil.createGson(nodeJsInterpreter);

    final GeneralCommandLine commandLine = new GeneralCommandLine();
    // Extra Node arguments are added before the script path, so they apply to the interpreter
    // rather than to the script.
    addNodeProcessAdditionalArguments(commandLine);

    final File socketProcessJS = new File(getEntryPointFolder(), getEntryPointFile());

    if (!socketProcessJS.exists()) {
      throw new RuntimeException("Cannot find resource start point: " + socketProcessJS.getAbsolutePath());
    }
    commandLine.withWorkDirectory(getWorkingDirectory());
    commandLine.addParameter(socketProcessJS.getAbsolutePath());
    // The script then receives "-id=<sessionId>" and, if a service name is set,
    // "-debug-name=<name>".
    commandLine.addParameter(getSessionIdParam());

    if (myServiceName != null) {
      commandLine.addParameter("-debug-name=" + myServiceName);
    }

    commandLine.setCharset(StandardCharsets.UTF_8);
    try {
      // A configuration failure is rethrown unchecked, so connect fails with a RuntimeException.
      NodeCommandLineConfigurator.find(nodeJsInterpreter).configure(commandLine);
    }
    catch (ExecutionException e) {
      throw new RuntimeException(e);
    }

    if (JSLanguageServiceQueue.LOGGER.isDebugEnabled()) {
      JSLanguageServiceQueue.LOGGER.debug("Commandline " + commandLine.toString());
    }

    return commandLine;
  }

  protected String getWorkingDirectory() {
    return myProject.getBasePath();
  }

  @Deprecated
  @Nullable
  protected String getNodeInterpreter() {
    // With no configured interpreter this returns null at once; a configured one that is not local
    // or not valid is replaced by the most relevant detected local interpreter.
    NodeJsInterpreter interpreter = NodeJsInterpreterManager.getInstance(myProject).getInterpreter();
    if (interpreter == null) {
      return null;
    }
    NodeJsLocalInterpreter localInterpreter = NodeJsLocalInterpreter.tryCast(interpreter);
    if (localInterpreter == null || !localInterpreter.isValid()) {
      localInterpreter = NodeJsLocalInterpreterManager.getInstance().detectMostRelevant();
    }
    return localInterpreter == null ? null : localInterpreter.getInterpreterSystemDependentPath();
  }

  @Nullable
  protected NodeJsInterpreter getInterpreter() {
    return NodeJsInterpreterManager.getInstance(myProject).getInterpreter();
  }

  protected void addNodeProcessAdditionalArguments(@NotNull GeneralCommandLine commandLine) {
    if (myServiceName != null) {
      // The property name ends with the service name, e.g.
      // "idea.javascript.language.service.debug.options.foo" for service "foo"; a null value is
      // still passed on.
      final String debugParameter = System.getProperty("idea.javascript.language.service.debug.options." + myServiceName);
      JSLanguageServiceUtil.addNodeProcessArguments(commandLine, myServiceName, debugParameter);
    }
  }

  @NotNull
  protected String getEntryPointFile() {
    return "js-language-service.js";
  }

  protected final String getSessionIdParam() {
    return "-id=" + mySessionId;
  }

  protected File getEntryPointFolder() {
    return JSLanguageServiceUtil.getPluginStarterDirectory();
  }

  @Override
  public void cancelCommand(@Nullable Object cancellationToken) {
    // The token is the id returned by sendCommand, or a collection of such ids; removing the
    // callback only means a later answer finds no consumer and is logged and dropped.
    if (cancellationToken == null) {
      return;
    }
    if (cancellationToken instanceof Collection) {
      ((Collection<?>)cancellationToken).forEach(el -> {
        final JSLanguageServiceAnswerConsumer consumer = myCallbacks.remove(el);
      });
    }
    else {
      final JSLanguageServiceAnswerConsumer consumer = myCallbacks.remove(cancellationToken);
    }
  }

  @NotNull
  protected final String toSystemCommand(String cmd) {
    // For session 42 and "ready" this yields "42 ready".
    return mySessionId + " " + cmd;
  }

  @NotNull
  protected OSProcessHandler createProcessHandler(final GeneralCommandLine commandLine) throws ExecutionException {
    return new OSProcessHandler(commandLine) {
      @NotNull
      @Override
      protected BaseOutputReader.Options readerOptions() {
        final BaseOutputReader.Options originalOption = BaseOutputReader.Options.BLOCKING;
        // same as blocking options, but never passes incomplete lines
        return new BaseOutputReader.Options() {
          @Override
          public BaseDataReader.SleepingPolicy policy() {
            return originalOption.policy();
          }

          @Override
          public boolean splitToLines() {
            return originalOption.splitToLines();
          }

          @Override
          public boolean sendIncompleteLines() {
            return false;
          }
        };
      }
    };
  }

  @NotNull
  @Override
  public ProcessHandler connect() throws Exception {
    // Output is not read yet: startNotify is called only inside awaitReadyNotification.
    GeneralCommandLine commandLine = createCommandLine();
    final OSProcessHandler processHandler = createProcessHandler(commandLine);

    JSLanguageServiceQueue.LOGGER.debug("Language service was started. Start initialization of the plugin");
    return processHandler;
  }

  @Override
  public boolean awaitReadyNotification(@NotNull ProcessHandler _processHandler) throws Exception {
    final OSProcessHandler processHandler = (OSProcessHandler)_processHandler;
    // Captured first because sendInitialState writes through writeln, which needs this stream.
    myProcessInput = processHandler.getProcessInput();
    try {
      // Phase one: startNotify begins output reading and checkReadyCommand watches for the ready
      // or error marker.
      if (!waitingReadyNotification(processHandler, processHandler::startNotify, this::checkReadyCommand)) {
        processHandler.destroyProcess();
        return false;
      }

      // Phase two: the initial state is sent, and the checker below waits for a one-line JSON
      // reply.
      if (!waitingReadyNotification(processHandler, this::sendInitialState, (event, outputType, result, countDownLatch) -> {
        if (outputType == ProcessOutputTypes.STDOUT && !StringUtil.isEmpty(event.getText())) {
          String text = StringUtil.trim(event.getText());
          if (text.startsWith("{") && text.endsWith("}")) {
            final JsonElement answer = new JsonParser().parse(text);
            final JsonObject answerAsJsonObject = answer.getAsJsonObject();
            // If "success" is missing, the null dereference lands in the catch, which records an
            // error but leaves the latch alone, so the wait goes on until timeout or termination.
            try {
              final JsonPrimitive success = answerAsJsonObject.getAsJsonPrimitive("success");
              final JsonPrimitive error = answerAsJsonObject.getAsJsonPrimitive("error");
              if (success.getAsBoolean()) {
                result.set(true);
                countDownLatch.countDown();
                // The latch is released before the consumer runs, so the waiting thread may resume
                // while consume is still running.
                myInitialStateConsumer.consume(answerAsJsonObject);
              }
              else {
                final String errorText = StringUtil.notNullize(error.getAsString());
                final JsonPrimitive stack = answerAsJsonObject.getAsJsonPrimitive("stack");
                // The stack is appended after a newline when present, e.g. "boom\n" with no stack.
                String errorWithStack = errorText + "\n" + (stack == null ? "" : stack.getAsString());
                JSLanguageServiceQueue.LOGGER.debug(getClass().getName() + " Error initializing " + errorWithStack);
                myInitializeError = errorWithStack;
                countDownLatch.countDown();
              }
            }
            catch (Exception e) {
              JSLanguageServiceQueue.LOGGER.debug(getClass().getName() + " Error initializing " + e.getMessage());
              myInitializeError = "Cannot parse service initialization answer " + text + "\n";
            }
          }
          else {
            // Non-JSON stdout in this phase is only logged and the wait continues.
            JSLanguageServiceQueue.LOGGER.warn(getClass().getName() + " Expected json answer: " + event.getText());
          }
        }
        else if (outputType == ProcessOutputTypes.STDERR) {
          JSLanguageServiceQueue.LOGGER.debug(getClass().getName() + " Starting language service output error: " + event.getText());
        }
      })) {
        processHandler.destroyProcess();
        return false;
      }
    }
    catch (Exception e) {
      // Any exception from either phase kills the process before it is rethrown.
      processHandler.destroyProcess();
      throw e;
    }

    // Added only after a successful handshake, so answers are routed only once initialization has
    // succeeded.
    processHandler.addProcessListener(new ProcessAdapter() {
      @Override
      public void onTextAvailable(@NotNull final ProcessEvent event, @NotNull final Key outputType) {
        if (outputType == ProcessOutputTypes.STDOUT) {
          String text = event.getText();
          if (StringUtil.isEmpty(text)) {
            return;
          }
          text = StringUtil.trim(text);
          processText(text);
        }
      }
    });
    return true;
  }

  private void processText(String text) {
    // Lines that do not both start with "{" and end with "}" are ignored; unparsable ones are
    // logged and dropped.
    if (text.startsWith("{") && text.endsWith("}")) {
      JSLanguageServiceAnswer answer = null;
      try {
        answer = new JSLanguageServiceAnswer(text);
      }
      catch (Exception e) {
        RARE_LOGGER.error("Cannot parse answer for protocol: " + getClass().getName() + ", text:\n " + truncateText(text), e);
      }
      if (answer == null) {
        return;
      }
      processAnswer(answer, text);
    }
  }

  protected void processAnswer(@NotNull JSLanguageServiceAnswer answer, @NotNull String text) {
    final Integer id = answer.getSeq();
    if (id != null) {
      // Removing rather than reading the entry means each consumer gets at most one answer.
      final JSLanguageServiceAnswerConsumer remove = myCallbacks.remove(id);
      if (remove != null) {
        if (JSLanguageServiceQueue.LOGGER.isDebugEnabled()) {
          JSLanguageServiceQueue.LOGGER.debug(getClass().getName() + " Pass request " + id + " to consumer");
        }
        remove.consume(answer);
      }
      else if (JSLanguageServiceQueue.LOGGER.isDebugEnabled()) {
        JSLanguageServiceQueue.LOGGER.debug(getClass().getName() + " No callback for seq: " + text);
      }
    }
    else {
      if (JSLanguageServiceQueue.LOGGER.isDebugEnabled()) {
        JSLanguageServiceQueue.LOGGER.debug(getClass().getName() + " No sequence number, skip request: " + text);
      }
    }
  }

  private void sendInitialState() throws Exception {
    // The state is built under a read action and written as a single JSON line.
    final JSLanguageServiceInitialState initialState = ReadAction.compute(this::createState);
    final String state = myGson.toJson(initialState);
    JSLanguageServiceQueue.LOGGER.debug(getClass().getName() + " Send state to service: " + state);
    writeln(state);
  }

  protected abstract JSLanguageServiceInitialState createState();

  @Override
  public Object sendCommand(
    @NotNull JSLanguageServiceCommand command,
    @NotNull JSLanguageServiceObject data,
    @Nullable JSLanguageServiceAnswerConsumer resultConsumer
  ) throws Exception {
    final int value = getUniqueCommandId();
    // The callback is stored before the request is written, so a fast reply can never arrive ahead
    // of its registration.
    if (resultConsumer != null) {
      myCallbacks.put(value, resultConsumer);
    }
    final String request = getWritableString(command, data, value);
    writeln(request);
    // The returned id is the token that cancelCommand accepts.
    return value;
  }

  @NotNull
  protected String getWritableString(@NotNull JSLanguageServiceCommand command, @NotNull JSLanguageServiceObject data, int value) {
    final JSLanguageServiceRequest toSend = new JSLanguageServiceRequest(command, data, mySessionId, value);
    final String request = myGson.toJson(toSend);

    if (JSLanguageServiceQueue.LOGGER.isTraceEnabled()) {
      String toPrint = truncateText(request);
      JSLanguageServiceQueue.LOGGER.trace(getClass().getName() + " Request: " + toPrint);
    }
    if (JSLanguageServiceQueue.LOGGER.isDebugEnabled()) {
      JSLanguageServiceQueue.LOGGER.debug(getClass().getName() + " Request command: " + command.getCommand());
    }
    return request;
  }

  @NotNull
  private static String truncateText(String request) {
    String toPrint = request;
    // With the registry flag on (true by default), a 1500-character message is cut to its first
    // 200 characters plus a marker; 1000 characters or fewer pass unchanged.
    if (Registry.is("JavaScript.Language.Service.truncate.traced.messages", true)) {
      if (request.length() > 1000) {
        toPrint = request.substring(0, 200) + "\n ................................(truncated)";
      }
    }
    return toPrint;
  }

  protected int getUniqueCommandId() {
    return mySeq.getAndIncrement();
  }

  protected final void checkReadyCommand(final ProcessEvent event, final Key outputType, final Ref<? super Boolean> result, final CountDownLatch countDownLatch) {
    if (outputType == ProcessOutputTypes.STDOUT && !StringUtil.isEmpty(event.getText())) {
      JSLanguageServiceQueue.LOGGER.debug("Starting language service output: " + event.getText());
      final String text = event.getText().trim();
      // Ready needs an exact match after trimming, while error only needs the prefix: for session
      // 42, "42 error boom" stores " boom", leading space included.
      if (toSystemCommand(ANSWER_READY).equals(text)) {
        result.set(true);
        countDownLatch.countDown();
      }
      final String prefix = toSystemCommand(ANSWER_ERROR);
      if (text.startsWith(prefix)) {
        JSLanguageServiceQueue.LOGGER.debug("Error initialization " + text.substring(prefix.length()));
        myInitializeError = text.substring(prefix.length());
        countDownLatch.countDown();
      }
    }
    else if (outputType == ProcessOutputTypes.STDERR) {
      JSLanguageServiceQueue.LOGGER.debug("Starting language service output error: " + event.getText());
    }
  }

  protected void writeln(@NotNull String data) throws IOException {
    if (myProcessInput != null) {
      // Data and newline are written as UTF-8 and flushed so the process sees the full line at
      // once; with no stream yet, nothing is written.
      myProcessInput.write(data.getBytes(StandardCharsets.UTF_8));
      myProcessInput.write(NEW_LINE);
      myProcessInput.flush();
    }
  }

  @NotNull
  public Gson getGson() {
    return myGson;
  }
}
