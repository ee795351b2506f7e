// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.idea.cloudConfig;

import com.intellij.configurationStore.StreamProvider;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.PluginId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Map;
import java.util.Set;

/**
 * The settings-sync account and its settings server: no account is logged in here, and there is no connection to
 * the server, so every exchange fails with "not connected".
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

  /**
   * Hands the settings store the provider through which it reads and writes the synchronized settings files
   * (null takes it back).
   */
  public static void setStreamProvider(@Nullable StreamProvider provider) {
  }

  /**
   * The settings files the account keeps on the server, by name; null when it keeps none.
   */
  @Nullable
  public static Map<String, byte[]> downloadConfigs(@NotNull String login) throws IOException {
    throw notConnected();
  }

  /**
   * Stores the given files for the account; a name mapped to null is removed.
   */
  public static void uploadConfigs(@NotNull String login, @NotNull Map<String, byte[]> files) throws IOException {
    throw notConnected();
  }

  /**
   * Removes every settings file the account keeps on the server.
   */
  public static void deleteConfigs(@NotNull String login) throws IOException {
    throw notConnected();
  }

  /**
   * Whether the server has moved to a newer version of its interface than this client speaks.
   */
  public static boolean isUpdateApiNeeded() {
    return false;
  }

  public static void updateApi() throws IOException {
    throw notConnected();
  }

  /**
   * The plugin changes that other installations of the account made and this one has not taken yet: plugin to change
   * ("Install", "Uninstall", "Enable" or "Disable").
   */
  @NotNull
  public static Map<IdeaPluginDescriptor, String> getPluginChanges(@NotNull String login) throws IOException {
    throw notConnected();
  }

  /**
   * The plugins whose changes every installation of the account leaves alone.
   */
  @NotNull
  public static Set<PluginId> getSkippedPlugins(@NotNull String login) throws IOException {
    throw notConnected();
  }

  /**
   * Carries out a plugin change on this installation, or, when everywhere is true, makes it the account's state so that
   * every installation takes it.
   */
  public static void changePlugin(@NotNull String login, @NotNull IdeaPluginDescriptor plugin, @NotNull String change, boolean everywhere)
    throws IOException {
    throw notConnected();
  }

  /**
   * Sets whether every installation of the account leaves the plugin's changes alone.
   */
  public static void skipPlugin(@NotNull String login, @NotNull PluginId plugin, boolean skip) throws IOException {
    throw notConnected();
  }

  @NotNull
  private static IOException notConnected() {
    return new ConnectException("Not connected to the settings server");
  }
}
