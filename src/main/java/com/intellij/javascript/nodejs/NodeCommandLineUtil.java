/*
 * Builds and runs Node.js command lines for the IDE. It creates process handlers whose output
 * reader depends on whether the command runs through WSL, adds environment variables for colored
 * output, rewrites node options to turn on debugging with either inspector or legacy V8 debug
 * flags, connects to the debug VM on loopback, and picks a terminal or plain console. Two
 * user-data keys carry state between these steps: USE_WIP_CONNECTION is set on a command line when
 * debug options are added and is copied to its handler by createProcessHandler, and
 * USE_TERMINAL_CONSOLE marks pty command lines and their handlers for createConsole. Because the
 * flag is copied when the handler is created, debug options must be added before that.
 */
package com.intellij.javascript.nodejs;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.PtyCommandLine;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.intellij.execution.process.KillableProcessHandler;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.wsl.WSLUtil;
import com.intellij.ide.IdeBundle;
import com.intellij.javascript.debugger.CommandLineDebugConfigurator;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreter;
import com.intellij.javascript.nodejs.interpreter.wsl.WslCommandLineConfigurator;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.terminal.TerminalExecutionConsole;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.BaseDataReader;
import com.intellij.util.io.BaseOutputReader;
import com.intellij.util.text.SemVer;
import com.intellij.webcore.util.ProcessOutputCatcher;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.UnaryOperator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.debugger.Vm;
import org.jetbrains.debugger.connection.RemoteVmConnection;

public class NodeCommandLineUtil {
  /**
   * Options ending in '=' are matched with startsWith by isInspectOption and isV8DebugOption, so
   * any port after them matches; the bare forms match only exactly.
   */
  public static final String INSPECT = "--inspect";
  public static final String INSPECT_BRK = "--inspect-brk";
  public static final String INSPECT_EQ = "--inspect=";
  public static final String INSPECT_BRK_EQ = "--inspect-brk=";
  public static final String DEBUG = "--debug";
  public static final String DEBUG_BRK = "--debug-brk";
  public static final String DEBUG_EQ = "--debug=";
  public static final String DEBUG_BRK_EQ = "--debug-brk=";
  /**
   * Appended after every legacy debug flag, both here and in addDebugParameters.
   */
  public static final String EXPOSE_DEBUG_AS_V8DEBUG = "--expose_debug_as=v8debug";

  /**
   * True when the final node options contain an inspect option; stored on the command line, then
   * copied to the process handler, and an absent value reads as false.
   */
  private static final Key<Boolean> USE_WIP_CONNECTION = Key.create("USE_WIP_CONNECTION");
  /**
   * isTerminalCommandLine needs this marker as well as the PtyCommandLine type, so a
   * PtyCommandLine created elsewhere without it gets the colored handler.
   */
  private static final Key<Boolean> USE_TERMINAL_CONSOLE = Key.create("USE_TERMINAL_CONSOLE");

  private NodeCommandLineUtil() {
  }

  @NotNull
  public static ProcessOutput execute(@NotNull GeneralCommandLine commandLine, long timeoutInMilliseconds) throws ExecutionException {
    // Runs without a progress indicator.
    return execute(commandLine, null, timeoutInMilliseconds);
  }

  @NotNull
  public static ProcessOutput execute(@NotNull GeneralCommandLine commandLine,
                                      @Nullable ProgressIndicator progressIndicator,
                                      long timeoutInMilliseconds) throws ExecutionException {
    // Output is decoded as UTF-8 whatever the platform default is.
    commandLine.setCharset(StandardCharsets.UTF_8);

    // No message filter is used, and soft kill through WinP is off.
    KillableColoredProcessHandler processHandler = createKillableColoredProcessHandler(commandLine, false);
    // Destroying the handler also ends the process's children, and a soft kill is asked for first.
    processHandler.setShouldDestroyProcessRecursively(true);
    processHandler.setShouldKillProcessSoftly(true);

    ProcessOutputCatcher catcher = new ProcessOutputCatcher(processHandler);
    return catcher.run(progressIndicator, timeoutInMilliseconds);
  }

  @NotNull
  public static KillableColoredProcessHandler createKillableColoredProcessHandler(@NotNull GeneralCommandLine commandLine,
                                                                                  boolean softKillOnWindows) throws ExecutionException {
    return createKillableColoredProcessHandler(commandLine, softKillOnWindows, UnaryOperator.identity());
  }

  @NotNull
  private static KillableColoredProcessHandler createKillableColoredProcessHandler(@NotNull GeneralCommandLine commandLine,
                                                                                   boolean softKillOnWindows,
                                                                                   @NotNull UnaryOperator<String> messagesFilter)
    throws ExecutionException {
    // Checked once here; both overrides below read the captured value.
    boolean wslIsUsed = WslCommandLineConfigurator.isWslConfigured(commandLine);
    KillableColoredProcessHandler processHandler = new KillableColoredProcessHandler(commandLine, false) {

      @Override
      public void coloredTextAvailable(@NotNull String text, @NotNull Key attributes) {
        // The filter may rewrite a chunk or return null to drop it entirely; the identity filter
        // passes every chunk unchanged.
        text = messagesFilter.apply(text);
        if (text != null) {
          super.coloredTextAvailable(text, attributes);
        }
      }

      @NotNull
      @Override
      protected BaseOutputReader.Options readerOptions() {
        // WSL processes get a blocking reader; others use the policy for mostly silent processes.
        if (wslIsUsed) {
          return BaseOutputReader.Options.BLOCKING;
        }
        return BaseOutputReader.Options.forMostlySilentProcess();
      }

    };
    processHandler.setShouldKillProcessSoftlyWithWinP(softKillOnWindows);

    if (wslIsUsed) {
      // The input close listener is registered only for WSL command lines.
      WSLUtil.addInputCloseListener(processHandler);
    }

    return processHandler;
  }

  @NotNull
  public static CapturingProcessHandler createCapturingProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    // Same reader choice and WSL listener as the colored handler, but with no message filter or
    // kill settings.
    boolean wslIsUsed = WslCommandLineConfigurator.isWslConfigured(commandLine);
    CapturingProcessHandler processHandler = new CapturingProcessHandler(commandLine) {
      @NotNull
      @Override
      protected BaseOutputReader.Options readerOptions() {
        if (wslIsUsed) {
          return BaseOutputReader.Options.BLOCKING;
        }
        return BaseOutputReader.Options.forMostlySilentProcess();
      }

    };
    if (wslIsUsed) {
      WSLUtil.addInputCloseListener(processHandler);
    }
    return processHandler;
  }

  /**
   * Adds environment variables that enable colored output of common tools, unless already set.
   * Pty command lines are left unchanged.
   */
  public static void configureUsefulEnvironment(@NotNull GeneralCommandLine commandLine) {
    if (!(commandLine instanceof PtyCommandLine)) {
      // putIfAbsent keeps any value the caller has already set.
      Map<String, String> envs = commandLine.getEnvironment();

      envs.putIfAbsent("DEBUG_COLORS", "true");

      envs.putIfAbsent("COLORTERM", "true");
      envs.putIfAbsent("FORCE_COLOR", "true");

      envs.putIfAbsent("npm_config_color", "always");

      envs.putIfAbsent("MOCHA_COLORS", "1");

      envs.putIfAbsent("ELECTRON_NO_ATTACH_CONSOLE", "true");
    }
  }

  @Deprecated
  public static void addDebugParameters(@NotNull GeneralCommandLine commandLine, int debugPort) {
    // A port of zero or below adds nothing; port 9229 adds "--debug-brk=9229" and
    // "--expose_debug_as=v8debug".
    if (debugPort > 0) {
      commandLine.addParameter(DEBUG_BRK_EQ + debugPort);
      commandLine.addParameter(EXPOSE_DEBUG_AS_V8DEBUG);
    }
  }

  /**
   * @deprecated Use {@link #addNodeOptionsForDebugging(GeneralCommandLine, List, int, boolean, NodeJsInterpreter,
   * boolean)}
   */
  @Deprecated
  public static void addNodeOptions(@NotNull GeneralCommandLine commandLine,
                                    @NotNull List<String> nodeOptions,
                                    int debugPort,
                                    @NotNull NodeJsInterpreter interpreter,
                                    boolean preferInspectorProtocol
  ) throws ExecutionException {
    // The deprecated form always stops at the project entry.
    addNodeOptionsForDebugging(commandLine, nodeOptions, debugPort, true, interpreter, preferInspectorProtocol);
  }

  /**
   * If required, probes {@code interpreter} for its version (takes some time).
   * If {@code nodeOptions} does not contain any debug options, configures debugging
   */
  public static void addNodeOptionsForDebugging(@NotNull GeneralCommandLine commandLine,
                                                @NotNull List<String> nodeOptions,
                                                int debugPort,
                                                boolean stopAtProjectEntry,
                                                @NotNull NodeJsInterpreter interpreter,
                                                boolean preferInspectorProtocol
  ) throws ExecutionException {
    List<String> resultOptions = transformNodeOptionsForDebugging(nodeOptions, debugPort, stopAtProjectEntry, interpreter, preferInspectorProtocol);

    // The flag follows the final options: with port -1 they are the caller's own, so it is true
    // only if the caller passed an inspect option.
    NodeCommandLineUtil.useInspectorProtocol(commandLine, NodeCommandLineUtil.indexOfInspectOption(resultOptions) != -1);
    commandLine.addParameters(resultOptions);
  }

  public static int indexOfInspectOption(@NotNull List<String> options) {
    // Gives -1 when no option matches.
    return ContainerUtil.indexOf(options, NodeCommandLineUtil::isInspectOption);
  }

  public static boolean shouldUseInspectorProtocol(@NotNull GeneralCommandLine commandLine) {
    return Boolean.TRUE.equals(commandLine.getUserData(USE_WIP_CONNECTION));
  }

  public static void useInspectorProtocol(@NotNull GeneralCommandLine commandLine, boolean useInspector) {
    commandLine.putUserData(USE_WIP_CONNECTION, useInspector);
  }

  @NotNull
  private static List<String> transformNodeOptionsForDebugging(@NotNull List<String> nodeOptions,
                                                               int debugPort,
                                                               boolean stopAtProjectEntry,
                                                               @NotNull NodeJsInterpreter interpreter,
                                                               boolean preferInspectorProtocol) throws ExecutionException {
    // -1 means no debugging, and the caller's list is returned as is, including any debug flags it
    // holds; other negative ports are not treated specially.
    if (debugPort == -1) {
      return nodeOptions;
    }

    boolean existsInspect = false;
    boolean existsDebug = false;

    List<String> debugOptions = new ArrayList<>();
    // Drops every inspect option, V8 debug option and null entry while noting which kinds were
    // present, so ports written in those options give way to debugPort.
    for (String option : nodeOptions) {
      boolean isInspectOption = isInspectOption(option);
      existsInspect |= isInspectOption;
      boolean isV8DebugOption = isV8DebugOption(option);
      existsDebug |= isV8DebugOption;
      if (option != null && !isInspectOption && !isV8DebugOption) {
        debugOptions.add(option);
      }
    }

    boolean setInspector;

    SemVer version = null;

    // An inspect option wins even if legacy debug options were also present.
    if (existsInspect) {
      setInspector = true;
    }
    else if (existsDebug) {
      setInspector = false;
    }
    else {
      // Remote and Electron interpreters skip the version probe. A remote interpreter gets 7.0.0,
      // so preferInspectorProtocol decides and the pre-7.6.0 branch applies; Electron gets 8.0.0,
      // so it always uses the inspector with --inspect-brk.
      if (shouldUseInspectorProtocolRegardlessOfVersion(interpreter)) {
        version = interpreter instanceof NodeJsRemoteInterpreter
                  ? new SemVer("7.0.0", 7, 0, 0)
                  : new SemVer("8.0.0", 8, 0, 0);
      }
      else {
        Promise<SemVer> versionPromise = interpreter.provideCachedVersionOrFetch();
        try {
          // Waits at most 1.5 seconds; a failed fetch or a timeout becomes an ExecutionException,
          // and a null result falls through to the preference.
          version = versionPromise.blockingGet(1500, TimeUnit.MILLISECONDS);
        }
        catch (java.util.concurrent.ExecutionException e) {
          throw new ExecutionException(e.getCause());
        }
        catch (TimeoutException e) {
          throw new ExecutionException(e);
        }
      }
      // For example, 7.4.0 uses the inspector only when preferred, 10.1.0 always uses it, and
      // 6.9.0 never does.
      setInspector = version == null
                     ? preferInspectorProtocol
                     : version.getMajor() >= 8 || version.getMajor() >= 7 && preferInspectorProtocol;
    }

    if (setInspector) {
      if (stopAtProjectEntry) {
        // Versions before 7.6.0 break at the start via --debug-brk combined with --inspect
        if (version != null && !version.isGreaterOrEqualThan(7, 6, 0)) {
          // For example, version 7.4.0 and port 9229 give "--inspect=9229" and "--debug-brk"; an
          // unknown version takes the --inspect-brk path.
          debugOptions.add(INSPECT_EQ + debugPort);
          debugOptions.add(DEBUG_BRK);
        }
        else {
          debugOptions.add(INSPECT_BRK_EQ + debugPort);
        }
      }
      else {
        debugOptions.add(INSPECT_EQ + debugPort);
      }
    }
    else {
      // For example, port 5858 with a stop at entry gives "--debug-brk=5858" then
      // "--expose_debug_as=v8debug".
      debugOptions.add(stopAtProjectEntry ? DEBUG_BRK_EQ + debugPort : DEBUG_EQ + debugPort);
      debugOptions.add(EXPOSE_DEBUG_AS_V8DEBUG);
    }

    // New debug flags come after the caller's remaining options, whose order is kept.
    return debugOptions;
  }

  @NotNull
  public static Vm initRemoteVmConnectionSync(@NotNull RemoteVmConnection<?> connection,
                                              int debugPort) throws ExecutionException {
    InetAddress address = getNodeLoopbackAddress();
    InetSocketAddress socketAddress = new InetSocketAddress(address, debugPort);

    Vm vm;
    try {
      // Waits up to 30 seconds. A timeout, a failure or a null VM (requireNonNull throws) is
      // wrapped with the target address in the message.
      vm = Objects.requireNonNull(connection.open(socketAddress).blockingGet(30, TimeUnit.SECONDS));
    }
    catch (Exception e) {
      throw new ExecutionException("Cannot connect to VM " + socketAddress, e);
    }
    return vm;
  }

  @NotNull
  public static InetAddress getNodeLoopbackAddress() throws ExecutionException {
    InetAddress address;
    try {
      // getByAddress does no name lookup and only attaches the given host name. It throws only for
      // an address of illegal length, which a four-byte array is not.
      address = InetAddress.getByAddress("localhost", new byte[]{127, 0, 0, 1});
    }
    catch (UnknownHostException e) {
      throw new ExecutionException("Cannot get 127.0.0.1 IPv4", e);
    }
    return address;
  }

  private static boolean shouldUseInspectorProtocolRegardlessOfVersion(@NotNull NodeJsInterpreter interpreter) {
    // Remote interpreters always qualify, local ones only when they are Electron, and any other
    // type never does.
    return interpreter instanceof NodeJsRemoteInterpreter ||
           interpreter instanceof NodeJsLocalInterpreter && ((NodeJsLocalInterpreter)interpreter).isElectron();
  }

  private static boolean isInspectOption(@Nullable String option) {
    if (option == null) {
      return false;
    }
    // For example, "--inspect=9229" matches by prefix, while "--inspect-port=9229" matches none of
    // the four.
    return option.equals(INSPECT) ||
           option.equals(INSPECT_BRK) ||
           option.startsWith(INSPECT_EQ) ||
           option.startsWith(INSPECT_BRK_EQ);
  }

  private static boolean isV8DebugOption(@Nullable String option) {
    if (option == null) {
      return false;
    }
    // For example, "--debug-brk=5858" matches by prefix, while "--debug-port=5858" matches none.
    return option.equals(DEBUG) ||
           option.equals(DEBUG_BRK) ||
           option.startsWith(DEBUG_EQ) ||
           option.startsWith(DEBUG_BRK_EQ);
  }

  @NotNull
  public static OSProcessHandler createProcessHandler(@NotNull GeneralCommandLine commandLine,
                                                      boolean softKillOnWindows) throws ExecutionException {
    // No debug configurator, so output passes through unfiltered.
    return createProcessHandler(commandLine, softKillOnWindows, null);
  }

  /**
   * @return {@link KillableProcessHandler} for terminal command lines
   * and {@link KillableColoredProcessHandler} otherwise
   */
  @NotNull
  public static OSProcessHandler createProcessHandler(@NotNull GeneralCommandLine commandLine,
                                                      boolean softKillOnWindows,
                                                      @Nullable CommandLineDebugConfigurator debugConfigurator) throws ExecutionException {
    // The same filter is applied to output in both handler kinds.
    UnaryOperator<String> messagesFilter = debugConfigurator != null ? debugConfigurator.createMessagesFilter() : UnaryOperator.identity();
    OSProcessHandler processHandler;
    // The terminal handler always soft-kills with WinP, so softKillOnWindows is ignored on this
    // path.
    if (isTerminalCommandLine(commandLine)) {
      processHandler = createTerminalProcessHandler(commandLine, messagesFilter);
    }
    else {
      processHandler = createKillableColoredProcessHandler(commandLine, softKillOnWindows, messagesFilter);
    }
    // The flag is read from the command line now, so it must already be set.
    transferUseInspectorProtocol(commandLine, processHandler);
    return processHandler;
  }

  /**
   * Copies the {@link #USE_WIP_CONNECTION} flag from the command line to the process handler created for it.
   */
  public static void transferUseInspectorProtocol(@NotNull GeneralCommandLine commandLine,
                                                  @NotNull ProcessHandler processHandler) {
    // Copies the value at call time; later changes on the command line do not reach the handler.
    processHandler.putUserData(USE_WIP_CONNECTION, shouldUseInspectorProtocol(commandLine));
  }

  @NotNull
  private static OSProcessHandler createTerminalProcessHandler(@NotNull GeneralCommandLine commandLine,
                                                               @NotNull UnaryOperator<String> messagesFilter)
    throws ExecutionException {
    KillableProcessHandler processHandler = new KillableProcessHandler(commandLine) {
      @Override
      public void notifyTextAvailable(@NotNull String text, @NotNull Key outputType) {
        // A null result from the filter drops the chunk.
        String filteredText = messagesFilter.apply(text);
        if (filteredText != null) {
          super.notifyTextAvailable(filteredText, outputType);
        }
      }

      @NotNull
      @Override
      protected BaseOutputReader.Options readerOptions() {
        // Reads block, and output is passed on in raw chunks, not split into lines, with
        // separators kept.
        return new BaseOutputReader.Options() {
          @Override
          public BaseDataReader.SleepingPolicy policy() {
            return BaseDataReader.SleepingPolicy.BLOCKING;
          }

          @Override
          public boolean splitToLines() {
            return false;
          }

          public boolean withSeparators() {
            return true;
          }
        };
      }

    };
    processHandler.setShouldKillProcessSoftlyWithWinP(true);
    // Marks the handler so that shouldUseTerminalConsole, and through it createConsole, can pick
    // the terminal console.
    processHandler.putUserData(USE_TERMINAL_CONSOLE, Boolean.TRUE);
    return processHandler;
  }

  public static boolean shouldUseTerminalConsole(@NotNull ProcessHandler processHandler) {
    // Both the marker and TerminalExecutionConsole's own acceptance check are needed.
    return USE_TERMINAL_CONSOLE.get(processHandler) == Boolean.TRUE && TerminalExecutionConsole.isAcceptable(processHandler);
  }

  @NotNull
  public static ConsoleView createConsole(@NotNull ProcessHandler processHandler, @NotNull Project project, boolean viewer) {
    if (shouldUseTerminalConsole(processHandler)) {
      return new TerminalExecutionConsole(project, processHandler).withEnterKeyDefaultCodeEnabled(true);
    }
    // Fallback console searching the whole project scope; the viewer flag is passed through.
    return new ConsoleViewImpl(project, GlobalSearchScope.allScope(project), viewer, true);
  }

  public static boolean shouldUseWipConnection(@Nullable ProcessHandler processHandler) {
    // A null handler, or one without the flag, gives false.
    return processHandler != null && Boolean.TRUE.equals(processHandler.getUserData(USE_WIP_CONNECTION));
  }

  public static String formatErrorMessage(@NotNull GeneralCommandLine commandLine, @NotNull ProcessOutput output) {
    // Adds stderr and stdout only when non-empty, then always the exit code. For example, stderr
    // "boom" with empty stdout and exit 1 gives the command, a blank line, "Standard
    // error:\nboom", a blank line, then the exit message.
    StringBuilder buf = new StringBuilder(commandLine.getCommandLineString());

    if (output.getStderr().length() > 0) {
      buf.append("\n\n");
      buf.append("Standard error:\n").append(output.getStderr());
    }

    if (output.getStdout().length() > 0) {
      buf.append("\n\n");
      buf.append("Standard output:\n").append(output.getStdout());
    }

    buf.append("\n\n");
    buf.append(IdeBundle.message("finished.with.exit.code.text.message", output.getExitCode()));
    return buf.toString();
  }

  @NotNull
  public static GeneralCommandLine createCommandLine() {
    // Passing null lets the registry decide.
    return createCommandLine(null);
  }

  /**
   * @param pty pass null to use Registry to decide whether to return {@link GeneralCommandLine} or {@link com.intellij.execution.configurations.PtyCommandLine}
   */
  @NotNull
  public static GeneralCommandLine createCommandLine(@Nullable Boolean pty) {
    // Boolean.FALSE forces a plain command line even when the registry setting is on.
    if (pty == Boolean.TRUE || (pty == null && Registry.is("nodejs.console.use.terminal"))) {
      PtyCommandLine cmd = new PtyCommandLine();
      if (!SystemInfo.isWindows) {
        // Overwrites any TERM already in the environment; on Windows it is left untouched.
        cmd.getEnvironment().put("TERM", "xterm-256color");
      }
      cmd.withConsoleMode(false);
      cmd.withInitialColumns(120);
      // Without this marker, isTerminalCommandLine would treat the pty line as plain.
      cmd.putUserData(USE_TERMINAL_CONSOLE, Boolean.TRUE);
      return cmd;
    }
    return new GeneralCommandLine();
  }

  public static boolean isTerminalCommandLine(@NotNull GeneralCommandLine commandLine) {
    return commandLine instanceof PtyCommandLine && USE_TERMINAL_CONSOLE.get(commandLine) == Boolean.TRUE;
  }

}
