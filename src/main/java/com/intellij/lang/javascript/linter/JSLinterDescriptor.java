package com.intellij.lang.javascript.linter;

import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Linter descriptors are discovered via {@link #EP_NAME}.
 */
public abstract class JSLinterDescriptor {
  public static final ExtensionPointName<JSLinterDescriptor> EP_NAME = ExtensionPointName.create("com.intellij.JavaScript.linter.descriptor");

  @NotNull
  public abstract String getDisplayName();

  /**
   * Name of the package (as known by npm) providing this linter. For non-npm tools this should return null.
   */
  @Nullable
  public String packageName() {
    return null;
  }

  /**
   * Defaults to false; subclasses override when one project may hold several configuration roots.
   */
  public boolean supportsMultipleRoots() {
    return false;
  }

  @Nullable
  public String packageJsonSectionName() {
    return null;
  }

  /**
   * true if this linter has native config files it can be enabled from.
   */
  public boolean hasConfigFiles(@NotNull Project project) {
    return false;
  }

  /**
   * Enables the linter.
   *
   * @param packageJsonData PackageJsonData for package.json files
   * @return false if the linter was already enabled
   */
  public boolean enable(@NotNull Project project, Collection<PackageJsonData> packageJsonData) {
    // Returns false and changes nothing when the linter is already on; packageJsonData is not used
    // by this default.
    JSLinterConfiguration<?> configuration = JSLinterConfiguration.getInstance(project, getConfigurationClass());
    if (configuration.isEnabled()) {
      return false;
    }
    configuration.setEnabled(true);
    return true;
  }

  public void importSettings(@NotNull Project project, @NotNull JSLinterGuesser.EnableCase enableCase) {
    // by default do nothing
  }

  public void disable(@NotNull Project project) {
    // Only the inspection's enabled flag changes; the stored linter state is kept for a later
    // enable.
    JSLinterConfiguration.getInstance(project, getConfigurationClass()).setEnabled(false);
  }

  @NotNull
  public abstract Class<? extends JSLinterConfiguration> getConfigurationClass();
}
