/*
 * Creates npm and JavaScript-debug run configurations for a project and makes each new one the
 * selected configuration in the project's RunManager. Each method first looks up its input, the
 * package.json or the "jsdebug" builder, and does nothing further when that is absent, so callers
 * get no error in that case.
 */
package com.intellij.javascript;

import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmRunConfigurationBuilder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

/**
 * Utilities to create and select run configurations.
 */
public class CreateRunConfigurationUtil {

  private static final String DEBUG_APPLICATION = "Debug Application";

  private static final String LOCALHOST = "http://localhost:";

  private static final String RUN_SCRIPT = "run-script";

  private static final String URI = "uri";

  private static final String JSDEBUG = "jsdebug";

  private static final String NPM = "npm";

  /**
   * The script name is used twice: in the display name "npm <script>" and as the value of the
   * "run-script" option. The package.json is located from the project's base directory through
   * PackageJsonUtil.
   */
  public static void npmConfiguration(Project project, String scriptName) {
    RunManager rm = RunManager.getInstance(project);

    VirtualFile packageJson = PackageJsonUtil.findChildPackageJsonFile(project.getBaseDir());
    if (packageJson != null) {
      RunnerAndConfigurationSettings settings =
        new NpmRunConfigurationBuilder(project)
          .createRunConfiguration("npm " + scriptName, null, packageJson.getPath(),
                                  ContainerUtil.newHashMap(new Pair<>(RUN_SCRIPT, scriptName)));

      rm.setSelectedConfiguration(settings);
    }
  }

  public static void debugConfiguration(Project project, int serverPort) {
    RunManager rm = RunManager.getInstance(project);
    ObjectUtils.doIfNotNull(JSRunConfigurationBuilder.getForName(JSDEBUG, project), (JSRunConfigurationBuilder builder) -> {
      // With a null first argument ObjectUtils.notNull falls back to the supplier, so the body
      // runs whenever a builder was found and its settings become the result.
      return ObjectUtils.notNull(null, () -> {
        RunnerAndConfigurationSettings settings = builder.createRunConfiguration(
          DEBUG_APPLICATION,
          project.getBaseDir(), null,
          ContainerUtil.newHashMap(new Pair<>(URI, LOCALHOST + serverPort)));
        rm.setSelectedConfiguration(settings);

        return settings;
      });
    });
  }
}
