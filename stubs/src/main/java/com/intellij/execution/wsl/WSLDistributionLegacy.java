// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.wsl;

import java.nio.file.Path;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The WSL of the first Windows 10 builds, run through {@code bash.exe}.
 */
public class WSLDistributionLegacy extends WSLDistribution {
  private WSLDistributionLegacy(@NotNull Path executablePath) {
    super("UBUNTU_LEGACY", executablePath);
  }

  /**
   * The legacy installation, or null when there is none.
   */
  @Nullable
  public static WSLDistributionLegacy getInstance() {
    if (!WSLUtil.isSystemCompatible()) {
      return null;
    }
    String root = System.getenv("SystemRoot");
    if (root == null) {
      return null;
    }
    Path bash = Path.of(root, "System32", "bash.exe");
    return bash.toFile().isFile() ? new WSLDistributionLegacy(bash) : null;
  }
}
