package com.intellij.javascript.testing;

import com.intellij.execution.actions.LazyRunConfigurationProducer;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.javascript.nodejs.util.NodePackageDescriptor;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The producer of the run configurations of a JavaScript test runner: it takes the places whose package.json
 * declares (or whose node_modules hold) the package of the runner, but not one of the packages that make another
 * runner take them instead (e.g. a runner that wraps this one).
 */
public abstract class JsTestRunConfigurationProducer<T extends RunConfiguration> extends LazyRunConfigurationProducer<T> {
  @NotNull private final NodePackageDescriptor myTestRunnerPackageDescriptor;
  @NotNull private final NodePackageDescriptor myStopPackageDescriptor;

  protected JsTestRunConfigurationProducer(@NotNull NodePackageDescriptor testRunnerPackageDescriptor,
                                           @NotNull List<String> stopPackageNames) {
    myTestRunnerPackageDescriptor = testRunnerPackageDescriptor;
    myStopPackageDescriptor = new NodePackageDescriptor(stopPackageNames);
  }

  @NotNull
  public NodePackageDescriptor getTestRunnerPackageDescriptor() {
    return myTestRunnerPackageDescriptor;
  }

  @NotNull
  public NodePackageDescriptor getStopPackageDescriptor() {
    return myStopPackageDescriptor;
  }

  /**
   * The directory to run the tests from: the one of the package.json nearest to the config file of the runner
   * (or the directory of the config file when there is none), else the directory of the project.
   */
  @Nullable
  public static VirtualFile guessWorkingDirectory(@NotNull Project project, @Nullable String configFilePath) {
    // A null, empty or blank path goes straight to the project directory.
    if (!StringUtil.isEmptyOrSpaces(configFilePath)) {
      // Surrounding spaces are trimmed and separators normalized before the lookup.
      VirtualFile configFile = LocalFileSystem.getInstance().findFileByPath(FileUtil.toSystemIndependentName(configFilePath.trim()));
      // A path that names no existing file falls back to the project directory.
      if (configFile != null && configFile.isValid()) {
        VirtualFile packageJson = PackageJsonUtil.findUpPackageJson(configFile);
        // A package.json directly at the file system root has no parent; the config file's own
        // directory is used then.
        if (packageJson != null && packageJson.getParent() != null) {
          return packageJson.getParent();
        }
        // The config path may name a directory itself, which is then used as it is.
        return configFile.isDirectory() ? configFile : configFile.getParent();
      }
    }
    // This may be null, which is why the result is nullable.
    return ProjectUtil.guessProjectDir(project);
  }
}
