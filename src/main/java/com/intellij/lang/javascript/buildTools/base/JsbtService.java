/*
 * Serves as the base for one JavaScript build tool integration, registered through an extension
 * point and found either by class or by iterating all extensions. Subclasses supply the name,
 * icon, buildfile detection and parsing, and run configuration wiring. The base derives display
 * strings from getName and caches one tool window manager per project, dropping it when that
 * project closes. newLazyInstance gives subclasses a lazily computed singleton with a reflective
 * fallback, and editConfigurations opens the run configuration dialog with this tool's first
 * configuration preselected.
 */
package com.intellij.lang.javascript.buildTools.base;

import com.intellij.execution.RunManager;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.impl.EditConfigurationsDialog;
import com.intellij.execution.impl.RunConfigurationSelector;
import com.intellij.ide.DataManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.update.UiNotifyConnector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JsbtService {

  public final static ExtensionPointName<JsbtService> EP_NAME = ExtensionPointName.create("JavaScript.buildToolService");
  private final static Logger LOG = Logger.getInstance(JsbtService.class);
  /**
   * Filled lazily by getToolWindowManager with one entry per project, and emptied for a project
   * when it closes.
   */
  private final Map<Project, JsbtToolWindowManager> myToolWindowManagerMap = new HashMap<>();

  @NotNull
  public abstract String getName();

  @NotNull public String getMenuItemDisplayName() {
    // For example, a service whose name is Foo yields the menu text Foo Tasks.
    return getName() + " Tasks";
  }

  @NotNull public String getSearchEverywhereDescription() {
    return getName() + " task";
  }
  @NotNull public String getReloadTasksActionName() {
    return "Reload tasks";
  }

  @NotNull public String getToolWindowSettingsActionName() {
    return getName() + " Settings...";
  }

  @Nullable
  public abstract Icon getIcon();

  @NotNull
  public abstract JsbtFileManager getFileManager(@NotNull Project project);

  @NotNull
  public final JsbtToolWindowManager getToolWindowManager(@NotNull Project project) {
    // The first call for a project creates the manager and registers a close listener; later calls
    // return the cached instance.
    JsbtToolWindowManager toolWindowManager = myToolWindowManagerMap.get(project);
    if (toolWindowManager == null) {
      toolWindowManager = createToolWindowManager(project);
      myToolWindowManagerMap.put(project, toolWindowManager);
      // drop the cached manager once the project is closed
      ProjectManager.getInstance().addProjectManagerListener(project, new ProjectManagerListener() {
        @Override
        public void projectClosed(@NotNull final Project project) {
          myToolWindowManagerMap.remove(project);
          // The listener unregisters itself after removing the entry, so it fires once for each
          // cached manager.
          ProjectManager.getInstance().removeProjectManagerListener(project, this);
        }
      });
    }
    return toolWindowManager;
  }

  @NotNull
  protected abstract JsbtToolWindowManager createToolWindowManager(@NotNull Project project);

  @NotNull
  public abstract JsbtTaskTreeView createTaskTreeView(@NotNull Project project, @Nullable String modulePath);

  @NotNull
  public abstract List<VirtualFile> detectAllBuildfiles(@NotNull Project project);

  @NotNull
  public List<VirtualFile> detectAllBuildfilesInContentRoots(@NotNull Project project, boolean webModulesOnly) {
    // Shorthand that always passes optimize as false.
    return detectAllBuildfilesInContentRoots(project, webModulesOnly, false);
  }

  @NotNull
  public abstract List<VirtualFile> detectAllBuildfilesInContentRoots(@NotNull Project project,
                                                                      boolean checkModulesOnly,
                                                                      boolean optimize);

  public abstract String getBuildfileCommonName();

  public abstract boolean isBuildfile(@NotNull VirtualFile virtualFile);

  @NotNull
  public abstract JsbtFileStructure createEmptyFileStructure(@NotNull VirtualFile buildfile);

  @NotNull
  public abstract JsbtFileStructure fetchBuildfileStructure(@NotNull Project project, @NotNull VirtualFile buildfile)
    throws JsbtTaskFetchException;

  @NotNull
  public abstract ConfigurationFactory getConfigurationFactory();

  public abstract boolean isConfigurationMatched(@NotNull RunConfiguration configuration, @NotNull Object context);

  public abstract void setupRunConfiguration(@NotNull RunConfiguration configuration, @NotNull JsbtTaskSet taskSet);

  public abstract boolean showTaskListingSettingsDialog(@NotNull Project project, @Nullable VirtualFile selectedFile);

  @NotNull
  protected static <T extends JsbtService> AtomicNotNullLazyValue<T> newLazyInstance(@NotNull final Class<T> serviceClass) {
    return new AtomicNotNullLazyValue<T>() {
      @NotNull
      @Override
      protected T compute() {
        // Looks up the registered extension of exactly this class; compute runs once and the lazy
        // value keeps the result.
        T instance = EP_NAME.findExtension(serviceClass);
        if (instance == null) {
          String message = "Cannot find extension " + EP_NAME.getName() + " of class " + serviceClass.getName();
          // A missing registration is logged as an error but is not fatal: a fresh instance is
          // built through the no-argument constructor, and a RuntimeException is thrown only if
          // that also fails.
          LOG.error(message);
          try {
            instance = serviceClass.newInstance();
          }
          catch (Exception e) {
            throw new RuntimeException("Cannot instantiate new instance either: " + message, e);
          }
        }
        return instance;
      }
    };
  }

  public void editConfigurations(@NotNull Project project) {
    final EditConfigurationsDialog dialog = new EditConfigurationsDialog(project);
    // The selector is read from the dialog's data context, so preselection is deferred until the
    // content panel is first shown.
    UiNotifyConnector.doWhenFirstShown(dialog.getContentPanel(), () -> {
      final RunConfigurationSelector selector = RunConfigurationSelector.KEY.getData(DataManager.getInstance().getDataContext(dialog.getPreferredFocusedComponent()));
      if (selector != null) {
        // Takes the first existing configuration of this tool's type; when there is none, or no
        // selector is available, nothing is preselected.
        final RunConfiguration configuration = ContainerUtil.getFirstItem(
          RunManager.Companion.getInstance(project).getConfigurationsList(getConfigurationFactory().getType()));
        if (configuration != null) {
          selector.select(configuration);
        }
      }
    });
    dialog.show();
  }
}
