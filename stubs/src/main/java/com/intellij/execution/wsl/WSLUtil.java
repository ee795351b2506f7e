// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.wsl;

import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WSLUtil {
  private WSLUtil() {
  }

  /**
   * Whether this system can run WSL: Windows 10 or later.
   */
  public static boolean isSystemCompatible() {
    String osName = System.getProperty("os.name", "");
    if (!osName.startsWith("Windows")) {
      return false;
    }
    String version = System.getProperty("os.version", "0");
    try {
      return Double.parseDouble(version) >= 10.0;
    }
    catch (NumberFormatException e) {
      return false;
    }
  }

  /**
   * The installed distributions; none are looked up here.
   */
  @NotNull
  public static List<WSLDistribution> getAvailableDistributions() {
    // Always empty here; the IDE lists the installed distributions.
    return new ArrayList<>();
  }

  /**
   * The Windows path of a Linux path under {@code /mnt/<drive>}: {@code /mnt/c/dir} becomes {@code c:\dir}; null for other paths.
   */
  @Nullable
  public static String getWindowsPath(@NotNull String wslPath) {
    if (!wslPath.startsWith("/mnt/") || wslPath.length() < 6) {
      return null;
    }
    char drive = wslPath.charAt(5);
    if (!Character.isLetter(drive) || wslPath.length() > 6 && wslPath.charAt(6) != '/') {
      return null;
    }
    return drive + ":" + wslPath.substring(6).replace('/', '\\');
  }

  /**
   * Closes the process input once the process has started, so programs reading stdin under WSL do not wait for it.
   */
  public static void addInputCloseListener(@NotNull ProcessHandler processHandler) {
    processHandler.addProcessListener(new ProcessAdapter() {
      @Override
      public void startNotified(@NotNull ProcessEvent event) {
        processHandler.removeProcessListener(this);
        OutputStream input = processHandler.getProcessInput();
        if (input != null) {
          try {
            input.close();
          }
          catch (IOException ignored) {
          }
        }
      }
    });
  }
}
