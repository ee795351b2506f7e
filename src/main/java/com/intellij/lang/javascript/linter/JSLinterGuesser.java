package com.intellij.lang.javascript.linter;

import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Enables the linters a project uses: those its package.json files depend on or configure, and those it has
 * config files of.
 */
public final class JSLinterGuesser {

  /**
   * Why a linter is enabled.
   */
  public enum EnableCase {
    /** a package.json depends on the package of the linter */
    packageJsonDependency,
    /** a package.json has a section of the linter */
    packageJsonSection,
    /** the project has config files of the linter */
    configFile
  }

  private JSLinterGuesser() {
  }

  /**
   * @param notify whether to tell the user which linters have been enabled
   */
  public static void guessLinters(@NotNull Project project, boolean notify) {
    // A disposed project is left untouched.
    if (project.isDisposed()) {
      return;
    }
    // The package.json data is read once and shared by all linters.
    List<PackageJsonData> packageJsonData = ReadAction.compute(() -> collectPackageJsonData(project));
    List<String> enabled = new ArrayList<>();
    for (JSLinterDescriptor descriptor : JSLinterDescriptor.EP_NAME.getExtensionList()) {
      // Each linter is checked in its own read action rather than one for the whole loop.
      EnableCase enableCase = ReadAction.compute(() -> findEnableCase(project, descriptor, packageJsonData));
      // A linter is enabled only when there is a reason and its descriptor agrees to enable it;
      // only then are its settings imported.
      if (enableCase != null && descriptor.enable(project, packageJsonData)) {
        descriptor.importSettings(project, enableCase);
        enabled.add(descriptor.getDisplayName());
      }
    }
    // The notification lists display names in the order of the extensions.
    if (notify && !enabled.isEmpty()) {
      new Notification("JavaScript Linters", "Linters enabled", "Enabled as the project uses them: " + String.join(", ", enabled),
                       NotificationType.INFORMATION).notify(project);
    }
  }

  @NotNull
  private static List<PackageJsonData> collectPackageJsonData(@NotNull Project project) {
    List<PackageJsonData> result = new ArrayList<>();
    for (VirtualFile contentRoot : ProjectRootManager.getInstance(project).getContentRoots()) {
      // Only a package.json directly in a content root is read, not nested ones.
      VirtualFile packageJson = PackageJsonUtil.findChildPackageJsonFile(contentRoot);
      if (packageJson != null) {
        result.add(PackageJsonUtil.getOrCreateData(packageJson));
      }
    }
    return result;
  }

  private static EnableCase findEnableCase(@NotNull Project project,
                                           @NotNull JSLinterDescriptor descriptor,
                                           @NotNull List<PackageJsonData> packageJsonData) {
    String packageName = descriptor.packageName();
    String sectionName = descriptor.packageJsonSectionName();
    // In each package.json a dependency is checked before a section, and the first match wins;
    // config files count only when no package.json matches.
    for (PackageJsonData data : packageJsonData) {
      if (packageName != null && data.isDependencyOfAnyType(packageName)) {
        return EnableCase.packageJsonDependency;
      }
      if (sectionName != null && data.getTopLevelProperties().contains(sectionName)) {
        return EnableCase.packageJsonSection;
      }
    }
    return descriptor.hasConfigFiles(project) ? EnableCase.configFile : null;
  }
}
