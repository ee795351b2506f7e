package com.intellij.lang.javascript.modules;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.webcore.packaging.PackageManagementService;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Installs a single npm package for a quick fix, without the package management settings around
 * it: the install runs as a background task in the given directory.
 */
public class NpmPackageInstallerLight {
  /**
   * Returns once the task is handed to the progress manager. An empty or null version installs the
   * package alone. The listener is called later, on the UI thread.
   */
  public void installPackage(@NotNull Project project,
                             @NotNull NodeJsInterpreter interpreter,
                             @NotNull String packageName,
                             @Nullable String version,
                             @NotNull File workingDir,
                             @NotNull PackageManagementService.Listener listener,
                             @Nullable String extraOptions) {
    ProgressManager.getInstance().run(new PackageInstaller(project, interpreter, packageName, version, workingDir, listener, extraOptions));
  }
}
