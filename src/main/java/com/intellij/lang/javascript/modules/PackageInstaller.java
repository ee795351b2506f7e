/*
 * The run method builds the install arguments, gets the command line through
 * computeAndReportIfFailed and then runs npm synchronously on the background thread, capturing its
 * output. Every listener call is posted with invokeLater under any modality, so it reaches the UI
 * thread even while a modal dialog is open. The start is posted before the process runs and the
 * finish after it, in that order, so the listener always sees the pair.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.javascript.nodejs.NodeCommandLineUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.npm.NpmUtil;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.webcore.packaging.PackageManagementService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Installs one npm package into a directory ({@code npm install name@version} or its yarn form) as a
 * background task, telling the listener when it starts and how it ends.
 */
public class PackageInstaller extends Task.Backgroundable {
  @NotNull private final NodeJsInterpreter myInterpreter;
  @NotNull private final String myPackageName;
  @Nullable private final String myVersion;
  @NotNull private final File myWorkingDir;
  @NotNull private final PackageManagementService.Listener myListener;
  @Nullable private final String myExtraOptions;

  public PackageInstaller(@NotNull Project project,
                          @NotNull NodeJsInterpreter interpreter,
                          @NotNull String packageName,
                          @Nullable String version,
                          @NotNull File workingDir,
                          @NotNull PackageManagementService.Listener listener,
                          @Nullable String extraOptions) {
    super(project, "Installing " + packageName, true);
    myInterpreter = interpreter;
    myPackageName = packageName;
    myVersion = version;
    myWorkingDir = workingDir;
    myListener = listener;
    myExtraOptions = extraOptions;
  }

  @Override
  public void run(@NotNull ProgressIndicator indicator) {
    indicator.setText("Installing " + myPackageName + "...");
    List<String> args = new ArrayList<>();
    args.add(StringUtil.isEmpty(myVersion) ? myPackageName : myPackageName + "@" + myVersion);
    if (!StringUtil.isEmptyOrSpaces(myExtraOptions)) {
      // Options are split on spaces, so "--save-dev --silent" becomes two arguments, and a value
      // that holds a space is split as well.
      args.addAll(StringUtil.split(myExtraOptions, " "));
    }
    Project project = myProject;
    GeneralCommandLine commandLine = computeAndReportIfFailed(
      myListener, myPackageName, () -> NpmUtil.createNpmCommandLine(project, myWorkingDir, myInterpreter, NpmCommand.ADD, args));
    // A null means the listener has already been told of the failure, so run only has to stop.
    if (commandLine == null) return;

    // Posted before the process starts; the finish, posted later from the finally block, therefore
    // arrives after it.
    ApplicationManager.getApplication().invokeLater(() -> myListener.operationStarted(myPackageName), ModalityState.any());
    String errorMessage = null;
    try {
      // Blocks this background thread until the process exits, collecting what it prints.
      ProcessOutput output = new CapturingProcessHandler(commandLine).runProcess();
      // A nonzero exit code is a failure, and the message is built from the command line and its
      // output.
      if (output.getExitCode() != 0) {
        errorMessage = NodeCommandLineUtil.formatErrorMessage(commandLine, output);
      }
    }
    catch (ExecutionException e) {
      // Raised when the process cannot be started.
      errorMessage = e.getMessage();
    }
    finally {
      // errorMessage stays null when the exit code is zero; the copy is effectively final so the
      // lambda can read it.
      String message = errorMessage;
      // Being in finally, the finish is posted even when an unchecked exception leaves the try
      // block.
      ApplicationManager.getApplication().invokeLater(() -> {
        myListener.operationFinished(myPackageName, PackageManagementService.ErrorDescription.fromMessage(message));
        // An asynchronous refresh, so that the files the install wrote show up in the virtual file
        // system.
        LocalFileSystem.getInstance().refresh(true);
      }, ModalityState.any());
    }
  }

  /**
   * Builds the command line; when that fails, the listener learns the operation finished with the
   * error, and null is returned.
   */
  @Nullable
  public static GeneralCommandLine computeAndReportIfFailed(@NotNull PackageManagementService.Listener listener,
                                                            @NotNull String packageName,
                                                            @NotNull ThrowableComputable<GeneralCommandLine, ExecutionException> computable) {
    try {
      return computable.compute();
    }
    catch (ExecutionException e) {
      ApplicationManager.getApplication().invokeLater(() -> {
        // Start and finish are both sent, matching the sequence run sends on success, so a
        // listener waiting for the finish is not left hanging.
        listener.operationStarted(packageName);
        listener.operationFinished(packageName, PackageManagementService.ErrorDescription.fromMessage(e.getMessage()));
      }, ModalityState.any());
      return null;
    }
  }
}
