/*
 * Installs the `@types/node` typings into a given directory by running npm's add command with the
 * given Node.js interpreter and npm package, off the calling thread. `download` wraps `doDownload`
 * in a `FutureTask`, runs it on the application's pooled thread and hands back that task. A run
 * counts as successful only if npm exits with code 0 without timing out and
 * `node_modules/@types/node` then exists as a directory. Every other outcome ends in an
 * `ExecutionException` that carries the command line and the captured process output.
 */
package com.intellij.javascript.nodejs.library.core;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessRunner;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.javascript.nodejs.NodeCommandLineUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.npm.NpmUtil;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeTypingsDownloader {

  private static final Logger LOG = Logger.getInstance(NodeTypingsDownloader.class);
  private static final String NODE_TYPINGS = "@types/node";

  private final NodeJsInterpreter myInterpreter;
  private final File myTypingsDir;
  /**
   * May be null; this is checked only when the download runs, so the failure reaches the caller
   * through the returned Future rather than at construction.
   */
  private final NodePackage myNpmPackage;

  public NodeTypingsDownloader(@NotNull NodeJsInterpreter interpreter, @Nullable NodePackage npmPackage, @NotNull File typingsDir) {
    myInterpreter = interpreter;
    myNpmPackage = npmPackage;
    myTypingsDir = typingsDir;
  }

  @NotNull
  public Future<Object> download(@Nullable ProgressIndicator progress) {
    // Any exception thrown by doDownload is kept by the task and rethrown from Future.get, wrapped
    // in java.util.concurrent.ExecutionException; the cast picks the Runnable overload, and the
    // task itself, not the pool's own future, is returned.
    FutureTask<Object> future = new FutureTask<>(() -> doDownload(progress));
    ApplicationManager.getApplication().executeOnPooledThread((Runnable)future);
    return future;
  }

  @NotNull
  private Object doDownload(@Nullable ProgressIndicator progress) throws ExecutionException {
    if (myNpmPackage == null) {
      throw new ExecutionException("Cannot find npm package");
    }
    // --ignore-scripts stops npm from running the package's lifecycle scripts during the install.
    List<String> args = ContainerUtil.newArrayList(NODE_TYPINGS, "--ignore-scripts");
    File nodeModulesDir = new File(myTypingsDir, "node_modules");
    // Created before npm runs; the success check below looks for the package inside this
    // directory.
    FileUtil.createDirectory(nodeModulesDir);
    GeneralCommandLine commandLine = NpmUtil.createNpmCommandLine(
      myTypingsDir,
      myInterpreter,
      myNpmPackage,
      NpmCommand.ADD,
      args
    );
    KillableColoredProcessHandler processHandler = NodeCommandLineUtil.createKillableColoredProcessHandler(commandLine, false);
    CapturingProcessRunner processRunner = new CapturingProcessRunner(processHandler);
    // A null indicator is replaced by an empty one; the limit is 2 * 60 s = 120000 ms.
    ProcessOutput processOutput = processRunner.runProcess(
      EmptyProgressIndicator.notNullize(progress),
      (int)TimeUnit.SECONDS.toMillis(2 * 60),
      true
    );
    // Both conditions are required, so a run that timed out fails even if it reports exit code 0.
    if (processOutput.getExitCode() == 0 && !processOutput.isTimeout()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Status of " + NODE_TYPINGS + " installation: " + stringifyProcessOutput(commandLine, processOutput));
      }
      // Because the package name contains a slash, this resolves to node_modules/@types/node.
      File typingsDir = new File(nodeModulesDir, NODE_TYPINGS);
      if (typingsDir.isDirectory()) {
        // The value carries no data; only normal completion of the future signals success.
        return new Object();
      }
      else {
        throw new ExecutionException("Cannot find @types/node package: nonexistent " + typingsDir.getAbsolutePath());
      }
    }
    else {
      throw new ExecutionException("Cannot download " + NODE_TYPINGS + ": " + stringifyProcessOutput(commandLine, processOutput));
    }
  }

  @NotNull
  private static String stringifyProcessOutput(@NotNull GeneralCommandLine commandLine, @NotNull ProcessOutput processOutput) {
    // Appends "(unset)" when the process output has no exit code set, so the printed code is not
    // mistaken for a real one.
    return commandLine
      + " finished"
      + " with exit code " + processOutput.getExitCode() + (processOutput.isExitCodeSet() ? "" : " (unset)")
      + ", timed out: " + processOutput.isTimeout()
      + ", cancelled: " + processOutput.isCancelled()
      + ", stdout:" + processOutput.getStdout()
      + ", stderr: " + processOutput.getStderr();
  }
}
