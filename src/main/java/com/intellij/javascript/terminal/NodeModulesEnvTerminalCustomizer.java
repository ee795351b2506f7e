/*
 * Prepends the project's node_modules/.bin directory to PATH for new local terminal sessions, and
 * offers a checkbox to turn this off. Both the PATH change and the checkbox depend on one check:
 * the project base directory must hold a node_modules directory or a package.json. The checkbox
 * and the customizer share one settings service, which persists a single flag that defaults to on.
 * That flag is stored in other.xml with roaming disabled.
 */
package com.intellij.javascript.terminal;

import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.RoamingType;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.terminal.LocalTerminalCustomizer;

public class NodeModulesEnvTerminalCustomizer extends LocalTerminalCustomizer {

  private static final String PATH_ENV_NAME = "PATH";

  @Override
  public String[] customizeCommandAndEnvironment(Project project, String[] command, Map<String, String> envs) {
    VirtualFile root = getNodeModulesRoot(project);
    // The flag is read only after a root is found, and both must hold before PATH is touched.
    if (root != null && TerminalSettings.getInstance().isNodeModulesBinAdded()) {
      File binDir = new File(VfsUtilCore.virtualToIoFile(root), "node_modules" + File.separator + ".bin");
      // The bin directory goes first so its executables shadow same-named ones found later, e.g.
      // base /p and PATH /usr/bin become /p/node_modules/.bin:/usr/bin on Unix.
      String pathValue = envs.get(PATH_ENV_NAME);
      envs.put(PATH_ENV_NAME, binDir.getPath() + File.pathSeparator + pathValue);
    }
    // The map is changed in place before delegating, so the base class receives the updated PATH.
    return super.customizeCommandAndEnvironment(project, command, envs);
  }

  @Nullable
  private static VirtualFile getNodeModulesRoot(@Nullable Project project) {
    VirtualFile baseDir = project != null ? project.getBaseDir() : null;
    // Only the base directory itself counts, not nested folders; a package.json alone is enough,
    // so .bin may not exist yet.
    if (baseDir != null && (NodeModuleUtil.findChildNodeModulesDir(baseDir) != null || PackageJsonUtil.findChildPackageJsonFile(baseDir) != null)) {
      return baseDir;
    }
    return null;
  }

  @Nullable
  @Override
  public UnnamedConfigurable getConfigurable(Project project) {
    // Without a root no settings UI is shown at all.
    return getNodeModulesRoot(project) != null ? new NodeModulesBinConfigurable() : null;
  }

  private static class NodeModulesBinConfigurable implements UnnamedConfigurable {
    private final JCheckBox myCheckbox = new JCheckBox("Add 'node_modules/.bin' from the project root to "
                                                       + (SystemInfo.isWindows ? "%PATH%" : "$PATH"));
    /**
     * The shared settings instance is captured once, when the configurable is built.
     */
    private final TerminalSettings mySettings = TerminalSettings.getInstance();

    @Nullable
    @Override
    public JComponent createComponent() {
      return myCheckbox;
    }

    @Override
    public boolean isModified() {
      // Differs whenever the checkbox no longer matches the persisted flag.
      return mySettings.isNodeModulesBinAdded() != myCheckbox.isSelected();
    }

    @Override
    public void apply() throws ConfigurationException {
      mySettings.setNodeModulesBinAdded(myCheckbox.isSelected());
    }

    @Override
    public void reset() {
      myCheckbox.setSelected(mySettings.isNodeModulesBinAdded());
    }
  }

  @State(
    name = "NodeModulesEnvTerminalCustomizer",
    storages = @Storage(value = "other.xml", roamingType = RoamingType.DISABLED)
  )
  private static class TerminalSettings implements PersistentStateComponent<TerminalSettings.SettingsState> {

    /**
     * loadState replaces this object wholesale, and getState hands the same object back, so setter
     * changes are what get saved.
     */
    private SettingsState myState = new SettingsState();

    private boolean isNodeModulesBinAdded() {
      return myState.myAddNodeModulesBin;
    }

    private void setNodeModulesBinAdded(boolean nodeModulesBinAdded) {
      myState.myAddNodeModulesBin = nodeModulesBinAdded;
    }

    @Nullable
    @Override
    public SettingsState getState() {
      return myState;
    }

    @Override
    public void loadState(@NotNull SettingsState state) {
      myState = state;
    }

    @NotNull
    private static TerminalSettings getInstance() {
      return ServiceManager.getService(TerminalSettings.class);
    }

    public static class SettingsState {
      /**
       * Defaults to true, so PATH is extended unless the user clears the checkbox.
       */
      public boolean myAddNodeModulesBin = true;
    }
  }
}
