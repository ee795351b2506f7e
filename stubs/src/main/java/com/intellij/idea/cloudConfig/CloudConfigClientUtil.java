// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.idea.cloudConfig;

import com.intellij.openapi.diagnostic.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The settings-sync account: no account is logged in here.
 */
public final class CloudConfigClientUtil {
  private CloudConfigClientUtil() {
  }

  /**
   * The operating system key that per-OS settings are stored under.
   */
  @NotNull
  public static String getOS() {
    String osName = System.getProperty("os.name", "").toLowerCase();
    if (osName.startsWith("windows")) return "windows";
    if (osName.startsWith("mac")) return "mac";
    return "linux";
  }

  @Nullable
  public static String getUserLogin() {
    return null;
  }

  public static void showLoginDialog(boolean editLogin, boolean clearLogin, @Nullable Runnable onSuccess, @NotNull Logger log) {
  }
}
