/*
 * Validates an npm run configuration before it runs and reports each problem as a
 * RuntimeConfigurationError whose message is shown to the user. The check goes in a fixed order:
 * the package.json path, then the selected scripts (only for RUN_SCRIPT), then the Node
 * interpreter, then the npm/yarn package. The first failure stops the check, so a script error is
 * reported before any interpreter or package-manager problem.
 */
package com.intellij.lang.javascript.buildTools.npm.rc;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.javascript.nodejs.interpreter.NodeInterpreterUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.npm.NpmUtil;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskFetchException;
import com.intellij.lang.javascript.buildTools.npm.NpmScriptsService;
import com.intellij.lang.javascript.buildTools.npm.NpmScriptsStructure;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class NpmRunConfigurationUtil {

  private NpmRunConfigurationUtil() {
  }

  public static void check(@NotNull Project project, @NotNull NpmRunSettings settings) throws RuntimeConfigurationError {
    String packageJsonPath = settings.getPackageJsonSystemIndependentPath();
    // An empty path gets its own message, separate from the one for a path that is relative or
    // does not name an existing regular file.
    if (packageJsonPath.isEmpty()) {
      throw new RuntimeConfigurationError("Please specify package.json");
    }
    File packageJson = new File(packageJsonPath);
    // isFile is false for directories and for missing paths, so both give the "correctly" message.
    if (!packageJson.isAbsolute() || !packageJson.isFile()) {
      throw new RuntimeConfigurationError("Please specify package.json correctly");
    }
    if (settings.getCommand() == NpmCommand.RUN_SCRIPT) {
      validateScript(project, packageJsonPath, settings.getScriptNames());
    }
    NodeJsInterpreter interpreter = settings.getInterpreterRef().resolve(project);
    NodeInterpreterUtil.checkForRunConfiguration(interpreter);
    NodePackage npmPkg;
    try {
      // A failure to resolve the package manager comes as an ExecutionException and is rethrown as
      // a configuration error that keeps the same message.
      npmPkg = NpmUtil.resolvePackageRefOrThrow(settings.getPackageManagerPackageRef(), project, interpreter);
    }
    catch (ExecutionException e) {
      throw new RuntimeConfigurationError(e.getMessage());
    }
    npmPkg.validateForRunConfiguration("npm/yarn");
  }

  /**
   * Requires at least one script name, then checks each name against the scripts found in
   * package.json, and the first unknown name fails the check.
   */
  private static void validateScript(@NotNull Project project, @NotNull String packageJsonPath, @NotNull List<String> scriptNames)
    throws RuntimeConfigurationError {
    if (scriptNames.isEmpty()) {
      throw new RuntimeConfigurationError("Please specify npm scripts to run");
    }
    VirtualFile packageJson = LocalFileSystem.getInstance().findFileByPath(packageJsonPath);
    // If the file cannot be found in the virtual file system or is not a valid regular file, the
    // names are accepted without lookup.
    if (packageJson == null || !packageJson.isValid() || packageJson.isDirectory()) {
      return;
    }
    try {
      NpmScriptsStructure structure = NpmScriptsService.getInstance().fetchBuildfileStructure(project, packageJson);
      for (String scriptName : scriptNames) {
        if (!structure.getTaskNames().contains(scriptName)) {
          throw new RuntimeConfigurationError("No '" + scriptName + "' npm script");
        }
      }
    }
    catch (JsbtTaskFetchException ignored) {
    }
  }
}
