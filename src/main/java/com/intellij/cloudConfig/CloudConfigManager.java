package com.intellij.cloudConfig;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.idea.cloudConfig.CloudConfigClientUtil;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.RoamingType;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Keeps the state of the settings synchronization: where it stands, whether this installation takes part, the plugin
 * changes waiting to be taken. The synchronized files live in a local copy under the configuration folder, which the
 * settings store reads and writes through {@link CloudConfigStreamProvider}; the account and its settings server are
 * reached only through {@link CloudConfigClientUtil}, and nothing is exchanged without a signed-in account.
 */
@State(name = "CloudConfigManager", storages = @Storage(value = "cloudConfig.xml", roamingType = RoamingType.DISABLED))
public class CloudConfigManager implements PersistentStateComponent<CloudConfigManager.Settings> {
  public static final Logger LOG = Logger.getInstance(CloudConfigManager.class);

  /**
   * What is kept between sessions.
   */
  public static class Settings {
    /**
     * False once the user has hidden the synchronization.
     */
    public boolean enabled = true;
    /**
     * This installation takes part in the account's synchronization.
     */
    public boolean connected;
    public boolean autoUpdatePlugins;
    /**
     * When the local copy and the account last agreed: local files changed after it have not been sent yet.
     */
    public long lastSyncTime;
    /**
     * Ids of the plugins whose changes this installation leaves alone.
     */
    public List<String> locallySkippedPlugins = new ArrayList<>();
  }

  private interface Exchange {
    /**
     * Talks to the server for the account and gives the status it leads to.
     */
    @NotNull
    StatusInfo run(@NotNull String login) throws IOException;
  }

  private Settings mySettings = new Settings();
  private final File myConfigDir = new File(PathManager.getConfigPath(), "cloudConfig");
  private final StatusBarInfoManager myStatusBar;
  private CloudConfigStreamProvider myStreamProvider;

  private volatile StatusInfo myStatus;
  private volatile String myErrorMessage;
  private volatile boolean myUpdateApi;
  private volatile boolean myNotAccepted;
  private volatile List<PluginState> myPlugins = Collections.emptyList();

  public CloudConfigManager() {
    Application application = ApplicationManager.getApplication();
    myStatusBar = application.isUnitTestMode() || application.isHeadlessEnvironment() ? StatusBarInfoManager.EMPTY : new StatusBarInfoManager();
  }

  @NotNull
  public static CloudConfigManager getInstance() {
    return ServiceManager.getService(CloudConfigManager.class);
  }

  @Nullable
  @Override
  public Settings getState() {
    return mySettings;
  }

  @Override
  public void loadState(@NotNull Settings state) {
    mySettings = state;
  }

  /**
   * The components whose settings files are synchronized.
   */
  @NotNull
  public List<Class<?>> getAllClasses() {
    return ConfigList.getClasses();
  }

  /**
   * The first call works out the status from what is known locally and, with a signed-in account, asks the server.
   */
  @NotNull
  public StatusInfo getStatusInfo() {
    StatusInfo status = myStatus;
    if (status != null) {
      return status;
    }
    synchronized (this) {
      if (myStatus != null) {
        return myStatus;
      }
      if (mySettings.connected || myConfigDir.isDirectory()) {
        installStreamProvider();
      }
      myStatus = mySettings.enabled ? StatusInfo.JBA_IO_OPERATION : StatusInfo.DISABLED;
    }
    if (myStatus == StatusInfo.JBA_IO_OPERATION) {
      exchange(this::refresh, null);
    }
    return myStatus;
  }

  @Nullable
  public String getErrorMessage() {
    return myErrorMessage;
  }

  /**
   * Whether this installation takes part in the synchronization, as it remembers, signed in or not.
   */
  public boolean isLocalConnected() {
    return mySettings.connected;
  }

  /**
   * Whether this installation takes part in the synchronization of a signed-in account.
   */
  public boolean isConnectedState() {
    return mySettings.connected && CloudConfigClientUtil.getUserLogin() != null;
  }

  public boolean isOfflineWithJBA() {
    return myStatus == StatusInfo.OFFLINE && CloudConfigClientUtil.getUserLogin() != null;
  }

  public boolean hasUpdateApi() {
    return myUpdateApi;
  }

  /**
   * Whether some plugin change waits for the user, that is, one that is not skipped.
   */
  public boolean hasPluginsUpdate() {
    for (PluginState state : myPlugins) {
      if (!state.skip) {
        return true;
      }
    }
    return false;
  }

  /**
   * Whether any plugin change is pending, skipped ones included.
   */
  public boolean hasPluginsAnyUpdate() {
    return !myPlugins.isEmpty();
  }

  @NotNull
  public List<PluginState> getInstalledUninstalledPlugins() {
    return getPlugins(PluginState.Type.Install, PluginState.Type.Uninstall);
  }

  @NotNull
  public List<PluginState> getEnabledDisabledPlugins() {
    return getPlugins(PluginState.Type.Enable, PluginState.Type.Disable);
  }

  @NotNull
  private List<PluginState> getPlugins(@NotNull PluginState.Type type1, @NotNull PluginState.Type type2) {
    return myPlugins.stream().filter(state -> state.type == type1 || state.type == type2).collect(Collectors.toList());
  }

  public boolean isAutoUpdatePlugins() {
    return mySettings.autoUpdatePlugins;
  }

  /**
   * With auto-update on, the plugin changes that are not skipped are taken at each synchronization.
   */
  public void setAutoUpdatePlugins(boolean autoUpdatePlugins) {
    mySettings.autoUpdatePlugins = autoUpdatePlugins;
  }

  /**
   * Hides the synchronization: the widget goes away until the user turns it on again from the menu.
   */
  public void disable() {
    mySettings.enabled = false;
    myStatus = StatusInfo.DISABLED;
    updateStatusBar();
  }

  /**
   * Works the status out again as at start, turning a hidden synchronization back on. Runs under a modal progress, so
   * the status is the new one when this returns.
   */
  public void recalculateInitStatus(@Nullable Project project) {
    mySettings.enabled = true;
    String login = CloudConfigClientUtil.getUserLogin();
    if (login == null) {
      myStatus = StatusInfo.JBA_NOT_FOUND;
    }
    else {
      myStatus = StatusInfo.JBA_IO_OPERATION;
      ProgressManager.getInstance().run(new Task.WithResult<StatusInfo, RuntimeException>(project, CloudConfigBundle.message("io.operation.message"), false) {
        @Override
        protected StatusInfo compute(@NotNull ProgressIndicator indicator) {
          return doExchange(login, CloudConfigManager.this::refresh);
        }
      });
    }
    updateStatusBar();
  }

  /**
   * Asks the server again after the account changed (signed in or out).
   */
  public void updateClient() {
    exchange(this::refresh, null);
  }

  /**
   * Tries the server again after an error; afterRetry then shows how it went.
   */
  public void updateIO(@NotNull Runnable afterRetry) {
    exchange(this::refresh, afterRetry);
  }

  public void doUpdateApi() {
    exchange(login -> {
      CloudConfigClientUtil.updateApi();
      myUpdateApi = false;
      return refresh(login);
    }, null);
  }

  /**
   * Makes this installation's settings the account's: the first installation, or, with replaceRemote, one whose
   * settings replace those the account keeps.
   */
  public void connectFirstInstance(boolean replaceRemote, @NotNull Runnable successRun) {
    exchange(login -> {
      long start = System.currentTimeMillis();
      if (replaceRemote) {
        CloudConfigClientUtil.deleteConfigs(login);
      }
      Map<String, byte[]> files = new HashMap<>();
      for (Map.Entry<String, File> entry : listLocalConfigs().entrySet()) {
        files.put(entry.getKey(), Files.readAllBytes(entry.getValue().toPath()));
      }
      CloudConfigClientUtil.uploadConfigs(login, files);
      connected(start);
      loadPlugins(login);
      return StatusInfo.JBA_CONNECTED;
    }, successRun);
  }

  /**
   * Lets this installation take part with the settings the account keeps: they replace the local copies. A local file
   * the account lacks is removed with replaceLocal, sent to the account with uploadLocal, else kept here.
   */
  public void connectThisInstance(boolean replaceLocal, boolean uploadLocal, @NotNull Runnable successRun) {
    exchange(login -> {
      long start = System.currentTimeMillis();
      Map<String, byte[]> remote = CloudConfigClientUtil.downloadConfigs(login);
      if (remote == null) {
        return StatusInfo.JBA_NOT_CONNECTED;
      }
      Map<String, File> local = listLocalConfigs();
      for (Map.Entry<String, byte[]> entry : remote.entrySet()) {
        local.remove(entry.getKey());
        File file = new File(myConfigDir, entry.getKey());
        FileUtil.writeToFile(file, entry.getValue());
        // dated at the synchronization, so the account's content does not count as a change made here
        file.setLastModified(start);
      }
      Map<String, byte[]> upload = new HashMap<>();
      for (Map.Entry<String, File> entry : local.entrySet()) {
        if (uploadLocal) {
          upload.put(entry.getKey(), Files.readAllBytes(entry.getValue().toPath()));
        }
        else if (replaceLocal) {
          FileUtil.delete(entry.getValue());
        }
      }
      if (!upload.isEmpty()) {
        CloudConfigClientUtil.uploadConfigs(login, upload);
      }
      connected(start);
      loadPlugins(login);
      return StatusInfo.JBA_CONNECTED;
    }, successRun);
  }

  /**
   * Stops this installation's synchronization. With removeData the account's settings are removed from the server too;
   * with keepSettings this installation goes on with the synchronized settings as its own, else the local copies are
   * dropped and it goes back to the settings it had.
   */
  public void disconnect(boolean removeData, boolean keepSettings) {
    exchange(login -> {
      mySettings.connected = false;
      myPlugins = Collections.emptyList();
      if (!keepSettings) {
        myStreamProvider = null;
        CloudConfigClientUtil.setStreamProvider(null);
        FileUtil.delete(myConfigDir);
      }
      if (removeData) {
        CloudConfigClientUtil.deleteConfigs(login);
        return StatusInfo.JBA_NOT_CONNECTED;
      }
      return StatusInfo.JBA_THIS_NOT_CONNECTED;
    }, null);
  }

  /**
   * Carries out the user's decisions on pending plugin changes.
   */
  public void executePlugins(@NotNull List<Pair<PluginState, PluginState.Operation>> operations) {
    exchange(login -> {
      for (Pair<PluginState, PluginState.Operation> pair : operations) {
        PluginState state = pair.first;
        PluginId id = state.plugin.getPluginId();
        switch (pair.second) {
          case Auto:
            unskip(login, state);
            CloudConfigClientUtil.changePlugin(login, state.plugin, state.type.name(), false);
            break;
          case Revert:
            unskip(login, state);
            CloudConfigClientUtil.changePlugin(login, state.plugin, state.type.opposite().name(), true);
            break;
          case SkipLocally:
            if (state.skip && !state.local) {
              CloudConfigClientUtil.skipPlugin(login, id, false);
            }
            if (!mySettings.locallySkippedPlugins.contains(id.getIdString())) {
              mySettings.locallySkippedPlugins.add(id.getIdString());
            }
            break;
          case SkipEverywhere:
            mySettings.locallySkippedPlugins.remove(id.getIdString());
            CloudConfigClientUtil.skipPlugin(login, id, true);
            break;
        }
      }
      loadPlugins(login);
      return StatusInfo.JBA_CONNECTED;
    }, null);
  }

  private void unskip(@NotNull String login, @NotNull PluginState state) throws IOException {
    mySettings.locallySkippedPlugins.remove(state.plugin.getPluginId().getIdString());
    if (state.skip && !state.local) {
      CloudConfigClientUtil.skipPlugin(login, state.plugin.getPluginId(), false);
    }
  }

  /**
   * Told by the stream provider that a file of the local copy was written or deleted: a connected installation sends
   * the change to the account. A change made while not connected goes up at the next synchronization.
   */
  public void editConfigFiles(@NotNull String fileName) {
    if (!mySettings.connected || myStatus != StatusInfo.JBA_CONNECTED) {
      return;
    }
    exchange(login -> {
      File file = new File(myConfigDir, fileName);
      Map<String, byte[]> files = new HashMap<>();
      files.put(fileName, file.isFile() ? Files.readAllBytes(file.toPath()) : null);
      CloudConfigClientUtil.uploadConfigs(login, files);
      // dated at the last synchronization: this file is sent, while other changes made since still count as such
      file.setLastModified(mySettings.lastSyncTime);
      return StatusInfo.JBA_CONNECTED;
    }, null);
  }

  /**
   * Asks the server where the account stands; a connected installation synchronizes its local copy and learns the
   * pending plugin changes.
   */
  @NotNull
  private StatusInfo refresh(@NotNull String login) throws IOException {
    long start = System.currentTimeMillis();
    Map<String, byte[]> remote = CloudConfigClientUtil.downloadConfigs(login);
    boolean updateApi = CloudConfigClientUtil.isUpdateApiNeeded();
    if (updateApi && !myUpdateApi) {
      ApplicationManager.getApplication().invokeLater(StatusBarInfoManager::showUpdateApiNotification);
    }
    myUpdateApi = updateApi;
    if (remote == null) {
      // the account's settings were removed (from another installation): nothing to take part in any more
      mySettings.connected = false;
      myPlugins = Collections.emptyList();
      return StatusInfo.JBA_NOT_CONNECTED;
    }
    if (!mySettings.connected) {
      return StatusInfo.JBA_THIS_NOT_CONNECTED;
    }
    merge(login, remote);
    mySettings.lastSyncTime = start;
    loadPlugins(login);
    return StatusInfo.JBA_CONNECTED;
  }

  /**
   * Brings the local copy and the account's files together: a local file changed since the last synchronization goes
   * up, any other takes the account's content; a local file the account no longer has is removed, unless it changed
   * here since.
   */
  private void merge(@NotNull String login, @NotNull Map<String, byte[]> remote) throws IOException {
    long since = mySettings.lastSyncTime;
    Map<String, File> local = listLocalConfigs();
    Map<String, byte[]> upload = new HashMap<>();
    for (Map.Entry<String, byte[]> entry : remote.entrySet()) {
      File file = local.remove(entry.getKey());
      if (file != null && file.lastModified() > since) {
        upload.put(entry.getKey(), Files.readAllBytes(file.toPath()));
      }
      else {
        File target = new File(myConfigDir, entry.getKey());
        FileUtil.writeToFile(target, entry.getValue());
        // dated at the last synchronization, so the account's content does not count as a change made here
        target.setLastModified(since);
      }
    }
    for (Map.Entry<String, File> entry : local.entrySet()) {
      if (entry.getValue().lastModified() > since) {
        upload.put(entry.getKey(), Files.readAllBytes(entry.getValue().toPath()));
      }
      else {
        FileUtil.delete(entry.getValue());
      }
    }
    if (!upload.isEmpty()) {
      CloudConfigClientUtil.uploadConfigs(login, upload);
    }
  }

  /**
   * Learns the plugin changes that wait for this installation. With auto-update on, those not skipped are taken at once.
   */
  private void loadPlugins(@NotNull String login) throws IOException {
    Set<PluginId> skippedEverywhere = CloudConfigClientUtil.getSkippedPlugins(login);
    List<PluginState> states = new ArrayList<>();
    for (Map.Entry<IdeaPluginDescriptor, String> entry : CloudConfigClientUtil.getPluginChanges(login).entrySet()) {
      IdeaPluginDescriptor plugin = entry.getKey();
      PluginState.Type type;
      try {
        type = PluginState.Type.valueOf(entry.getValue());
      }
      catch (IllegalArgumentException e) {
        LOG.warn("Unknown plugin change " + entry.getValue() + " for " + plugin.getPluginId());
        continue;
      }
      boolean local = mySettings.locallySkippedPlugins.contains(plugin.getPluginId().getIdString());
      boolean skip = local || skippedEverywhere.contains(plugin.getPluginId());
      if (!skip && mySettings.autoUpdatePlugins) {
        CloudConfigClientUtil.changePlugin(login, plugin, type.name(), false);
        continue;
      }
      states.add(new PluginState(plugin, type, skip, local));
    }
    myPlugins = states;
  }

  private void connected(long syncTime) {
    mySettings.connected = true;
    mySettings.lastSyncTime = syncTime;
    installStreamProvider();
  }

  private void installStreamProvider() {
    if (myStreamProvider == null) {
      myStreamProvider = new CloudConfigStreamProvider(myConfigDir, this);
      CloudConfigClientUtil.setStreamProvider(myStreamProvider);
    }
  }

  /**
   * The files of the local copy by name relative to it, with '/' between folders.
   */
  @NotNull
  private Map<String, File> listLocalConfigs() throws IOException {
    Map<String, File> files = new HashMap<>();
    if (!myConfigDir.isDirectory()) {
      return files;
    }
    Path root = myConfigDir.toPath();
    try (Stream<Path> paths = Files.walk(root)) {
      for (Path path : (Iterable<Path>)paths::iterator) {
        if (Files.isRegularFile(path)) {
          files.put(FileUtil.toSystemIndependentName(root.relativize(path).toString()), path.toFile());
        }
      }
    }
    return files;
  }

  /**
   * Runs an exchange with the server for the signed-in account under a background progress, then brings the status bar
   * up to date and runs then, when given, if the exchange ended connected or with an error to show. Without a
   * signed-in account nothing is sent: the status tells so.
   */
  private void exchange(@NotNull Exchange exchange, @Nullable Runnable then) {
    String login = CloudConfigClientUtil.getUserLogin();
    if (login == null) {
      myStatus = StatusInfo.JBA_NOT_FOUND;
      updateStatusBar();
      return;
    }
    myStatus = StatusInfo.JBA_IO_OPERATION;
    updateStatusBar();
    new Task.Backgroundable(null, CloudConfigBundle.message("io.operation.message")) {
      private StatusInfo myResult;

      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        myResult = doExchange(login, exchange);
      }

      @Override
      public void onSuccess() {
        updateStatusBar();
        if (then != null && myResult != null && myResult.in(StatusInfo.JBA_CONNECTED, StatusInfo.JBA_IO_ERROR)) {
          then.run();
        }
      }
    }.queue();
  }

  /**
   * Runs the exchange and sets the status it leads to: a server that cannot be reached means offline, an answer "403"
   * an account that has not agreed to keep its settings there, any other failure an error with its message.
   */
  @NotNull
  private StatusInfo doExchange(@NotNull String login, @NotNull Exchange exchange) {
    StatusInfo status;
    try {
      status = exchange.run(login);
      myErrorMessage = null;
    }
    catch (ConnectException | UnknownHostException e) {
      LOG.info("Settings server not reached: " + e.getMessage());
      status = StatusInfo.OFFLINE;
      myErrorMessage = null;
    }
    catch (IOException e) {
      LOG.info(e);
      myErrorMessage = e.getMessage();
      status = "403".equals(myErrorMessage) ? StatusInfo.JBA_NOT_ACCEPTED : StatusInfo.JBA_IO_ERROR;
    }
    if (status == StatusInfo.JBA_NOT_ACCEPTED) {
      myNotAccepted = true;
    }
    else if (myNotAccepted && status.in(StatusInfo.JBA_NOT_CONNECTED, StatusInfo.JBA_THIS_NOT_CONNECTED)) {
      // the account has agreed since: offer to turn the synchronization on
      myNotAccepted = false;
      ApplicationManager.getApplication().invokeLater(StatusBarInfoManager::showStartNotification);
    }
    myStatus = status;
    return status;
  }

  private void updateStatusBar() {
    ApplicationManager.getApplication().invokeLater(() -> myStatusBar.update(getStatusInfo().notDisabled()));
  }
}
