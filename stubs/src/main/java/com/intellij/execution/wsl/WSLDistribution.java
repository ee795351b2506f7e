// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.wsl;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.project.Project;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Linux distribution of the Windows Subsystem for Linux, run through {@code wsl.exe}.
 */
public class WSLDistribution {
  private final String myId;
  private final Path myExecutablePath;

  public WSLDistribution(@NotNull String id, @NotNull Path executablePath) {
    myId = id;
    myExecutablePath = executablePath;
  }

  @NotNull
  public String getId() {
    return myId;
  }

  @NotNull
  public String getPresentableName() {
    return myId;
  }

  @NotNull
  public Path getExecutablePath() {
    return myExecutablePath;
  }

  /**
   * The Linux path of a Windows path: {@code C:\dir\file} becomes {@code /mnt/c/dir/file}.
   */
  @Nullable
  public String getWslPath(@NotNull String windowsPath) {
    if (windowsPath.length() >= 2 && Character.isLetter(windowsPath.charAt(0)) && windowsPath.charAt(1) == ':') {
      String rest = windowsPath.substring(2).replace('\\', '/');
      // Under /mnt/ only here; the IDE uses the distribution's configured mount root.
      return "/mnt/" + Character.toLowerCase(windowsPath.charAt(0)) + rest;
    }
    return null;
  }

  /**
   * The Windows path of a Linux path under {@code /mnt/<drive>}, or null.
   */
  @Nullable
  public String getWindowsPath(@NotNull String wslPath) {
    return WSLUtil.getWindowsPath(wslPath);
  }

  /**
   * Rewrites the command line so that it runs inside this distribution.
   */
  @NotNull
  public <T extends GeneralCommandLine> T patchCommandLine(@NotNull T commandLine,
                                                          @Nullable Project project,
                                                          @Nullable String remoteWorkingDir,
                                                          boolean askForSudo) throws ExecutionException {
    // askForSudo is ignored here; the IDE can run the command with sudo.
    List<String> parameters = new ArrayList<>();
    parameters.add("--distribution");
    parameters.add(myId);
    if (remoteWorkingDir != null) {
      parameters.add("--cd");
      parameters.add(remoteWorkingDir);
    }
    parameters.add("--exec");
    parameters.add(commandLine.getExePath());
    parameters.addAll(commandLine.getParametersList().getList());
    commandLine.getParametersList().clearAll();
    commandLine.setExePath(myExecutablePath.toString());
    commandLine.addParameters(parameters);
    return commandLine;
  }

  @NotNull
  public ProcessOutput executeOnWsl(int timeout, @NotNull String... command) throws ExecutionException {
    GeneralCommandLine commandLine = patchCommandLine(new GeneralCommandLine(command), null, null, false);
    return new CapturingProcessHandler(commandLine).runProcess(timeout);
  }

  @Override
  public String toString() {
    return myId;
  }
}
