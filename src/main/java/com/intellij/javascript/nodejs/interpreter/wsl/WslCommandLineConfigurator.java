/*
 * Turns a Node.js command line into one that runs the interpreter inside a WSL distribution.
 * configure checks that WSL and the distribution are present, points the executable at the Linux
 * interpreter path and rewrites path parameters. It then has the distribution patch the command
 * line while the environment holds only a possible PATH entry, restores the caller's variables and
 * lists them in WSLENV. It finally tags the command line with a marker that isWslConfigured reads.
 */
package com.intellij.javascript.nodejs.interpreter.wsl;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.wsl.WSLDistribution;
import com.intellij.javascript.nodejs.interpreter.NodeCommandLineConfigurator;
import com.intellij.javascript.nodejs.interpreter.NodeInterpreterUtil;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.PathUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class WslCommandLineConfigurator extends NodeCommandLineConfigurator {
  /**
   * Marker put on a command line at the end of configure; isWslConfigured reads it.
   */
  private static final Key<Boolean> WSL_FLAG = Key.create("WSL_FLAG");

  private static final String WSLENV = "WSLENV";
  private static final String PATH = "PATH";

  /**
   * Supplies the distribution id and the Linux interpreter path that configure, fixPathIfNeeded
   * and convertLocalPathToRemote rely on.
   */
  private final WslNodeInterpreter myInterpreter;

  public WslCommandLineConfigurator(WslNodeInterpreter interpreter) {
    myInterpreter = interpreter;
  }

  @Override
  public void configure(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    if (!WslNodeInterpreterType.getInstance().isAvailable()) throw new ExecutionException("WSL is not available");
    WSLDistribution distribution = myInterpreter.getDistribution();
    if (distribution == null) throw new ExecutionException("WSL " + myInterpreter.getWslDistributionId() + " is not available");

    commandLine.setExePath(myInterpreter.getWslInterpreterPath());

    // Reads each value from this list but writes changes through getParametersList().set, so each
    // index keeps matching the parameter it was read from.
    List<String> parameters = commandLine.getParametersList().getParameters();
    for (int i = 0; i < parameters.size(); i++) {
      String value = parameters.get(i);
      // A Windows path is replaced only when the distribution can map it; otherwise it is passed
      // through unchanged.
      if (isWindowsAbsolutePath(value)) {
        String wslPath = distribution.getWslPath(value);
        if (wslPath != null) {
          commandLine.getParametersList().set(i, wslPath);
        }
      }
      // Tests the value as first read, so a value just mapped from a Windows path never reaches
      // this branch.
      if (value.startsWith("/")) {
        commandLine.getParametersList().set(i, FileUtil.toSystemIndependentName(value));
      }
    }

    // The caller's variables are saved and cleared so the distribution patch sees at most the PATH
    // entry from fixPathIfNeeded; the saved copy then replaces the environment, which drops that
    // PATH entry from it.
    Map<String, String> envs = new HashMap<>(commandLine.getEnvironment());
    commandLine.getEnvironment().clear();
    fixPathIfNeeded(commandLine);
    // The marker and WSLENV below go on the command line returned here.
    commandLine = distribution.patchCommandLine(commandLine, null, null, false);
    commandLine.getEnvironment().clear();
    commandLine.getEnvironment().putAll(envs);
    setWSLENV(commandLine);

    commandLine.putUserData(WSL_FLAG, true);
  }

  @Override
  public String convertLocalPathToRemote(@NotNull String localPath) {
    return NodeInterpreterUtil.convertLocalPathToRemote(localPath, myInterpreter);
  }

  private static boolean isWindowsAbsolutePath(@NotNull String value) {
    // Rejects values shorter than three characters, such as "C:".
    return FileUtil.isWindowsAbsolutePath(value) && value.length() >= 3;
  }

  private void fixPathIfNeeded(@NotNull GeneralCommandLine commandLine) {
    String defaultPath = "/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin:/usr/games:/usr/local/games";

    // For an interpreter at /home/u/node/bin/node this is /home/u/node/bin; for /usr/bin/node it
    // is /usr/bin, which is in the default list, so PATH is left unset.
    String binDir = PathUtil.getParentPath(myInterpreter.getWslInterpreterPath());
    List<String> paths = StringUtil.split(defaultPath, ":");
    if (!paths.contains(binDir)) {
      String prevPath = "$PATH";
      if ("UBUNTU_LEGACY".equals(myInterpreter.getWslDistributionId())) {
        // For this distribution id the variable reference is wrapped in single quotes.
        prevPath = "'" + prevPath + "'";
      }
      commandLine.getEnvironment().put(PATH, PathUtil.getParentPath(myInterpreter.getWslInterpreterPath()) + ":" + prevPath);
    }
  }

  // Lists the environment variables in WSLENV so that they are passed on to WSL
  private static void setWSLENV(@NotNull GeneralCommandLine commandLine) {
    // Builds a colon-separated list with "/u" after each non-empty variable name, in the map's
    // iteration order.
    StringBuilder builder = new StringBuilder();

    for (String envName : commandLine.getEnvironment().keySet()) {
      if (StringUtil.isNotEmpty(envName)) {
        if (builder.length() > 0) {
          builder.append(":");
        }
        builder.append(envName).append("/u");
      }
    }

    if (builder.length() > 0) {
      String prevValue = commandLine.getParentEnvironment().get(WSLENV);
      // Appends to any WSLENV from the parent environment after trimming its trailing colons:
      // parent "A/p:" with FOO gives "A/p:FOO/u".
      String value = prevValue != null ? StringUtil.trimEnd(prevValue, ':') + ':' + builder.toString() : builder.toString();
      commandLine.getEnvironment().put(WSLENV, value);
    }
  }

  public static boolean isWslConfigured(@NotNull GeneralCommandLine commandLine) {
    // Autoboxing true yields Boolean.TRUE, so the identity check holds only for command lines that
    // configure has tagged.
    return commandLine.getUserData(WSL_FLAG) == Boolean.TRUE;
  }
}
