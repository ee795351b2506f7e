package com.intellij.javascript.nodejs.interpreter;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.wsl.WSLDistribution;
import com.intellij.javascript.nodejs.interpreter.wsl.WslNodeInterpreter;
import com.intellij.util.text.SemVer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NodeInterpreterUtil {

  private NodeInterpreterUtil() {
  }

  /**
   * @return an error message for a missing or invalid interpreter, or null if it can be used
   */
  @Nullable
  public static String validateAndGetErrorMessage(@Nullable NodeJsInterpreter interpreter) {
    if (interpreter == null) {
      return "Please specify Node.js interpreter";
    }
    // Validation runs without a project.
    return interpreter.validate(null);
  }

  public static void checkForRunConfiguration(@Nullable NodeJsInterpreter interpreter) throws RuntimeConfigurationError {
    String errorMessage = validateAndGetErrorMessage(interpreter);
    if (errorMessage != null) {
      throw new RuntimeConfigurationError(errorMessage);
    }
  }

  @NotNull
  public static NodeJsInterpreter getValidInterpreterOrThrow(@Nullable NodeJsInterpreter interpreter) throws InvalidNodeInterpreter {
    String errorMessage = validateAndGetErrorMessage(interpreter);
    if (errorMessage != null) {
      throw new InvalidNodeInterpreter(errorMessage);
    }
    //noinspection ConstantConditions
    return interpreter;
  }

  /**
   * The NODE_OPTIONS environment variable is honoured since Node.js 8.0.0.
   */
  public static boolean supportsNodeOptions(@Nullable SemVer version) {
    // An unknown version counts as not supporting it; 8.0.0 and 10.1.0 qualify, 7.10.1 doesn't.
    return version != null && version.getMajor() >= 8;
  }

  /**
   * @return the path under which a process run by the interpreter sees the given local path
   */
  @NotNull
  public static String convertLocalPathToRemote(@NotNull String localPath, @Nullable NodeJsInterpreter interpreter) {
    // Only WSL interpreters map paths; for any other interpreter, or when the distribution gives
    // no mapping, the path comes back unchanged.
    if (interpreter instanceof WslNodeInterpreter) {
      WSLDistribution distribution = ((WslNodeInterpreter)interpreter).getDistribution();
      if (distribution != null) {
        String wslPath = distribution.getWslPath(localPath);
        if (wslPath != null) {
          return wslPath;
        }
      }
    }
    return localPath;
  }

  /**
   * The reverse of {@link #convertLocalPathToRemote}: a path reported by the process as a local path.
   */
  @NotNull
  public static String convertRemotePathToLocal(@NotNull String remotePath, @Nullable NodeJsInterpreter interpreter) {
    // Only paths starting with "/" are mapped back; relative and Windows paths pass through
    // unchanged.
    if (interpreter instanceof WslNodeInterpreter && remotePath.startsWith("/")) {
      WSLDistribution distribution = ((WslNodeInterpreter)interpreter).getDistribution();
      if (distribution != null) {
        String windowsPath = distribution.getWindowsPath(remotePath);
        if (windowsPath != null) {
          return windowsPath;
        }
      }
    }
    return remotePath;
  }

  public static class InvalidNodeInterpreter extends ExecutionException {
    public InvalidNodeInterpreter(@NotNull String message) {
      super(message);
    }
  }
}
