/*
 * Helpers for Grunt run configurations. They check a configuration's Gruntfile, interpreter and
 * grunt-cli package, split a task name at its first colon, and detect or store the grunt-cli
 * package directory. getGruntPackage and setGruntPackage share one project property key. Once a
 * package is detected and stored, later calls return the stored path without detecting again.
 */
package com.intellij.lang.javascript.buildTools.grunt;

import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.javascript.nodejs.interpreter.NodeInterpreterUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageDescriptor;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntNonSharedSettings;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntRunSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.text.SemVer;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GruntUtil {
  public static final String DEFAULT_TASK_NAME = "default";
  private static final String GRUNT_PKG = "grunt";
  public static final NodePackageDescriptor GRUNT = new NodePackageDescriptor("grunt-cli", GRUNT_PKG);
  private static final String STORAGE_GRUNT_CLI_PACKAGE_DIR_PATH = "js.buildTools.grunt.grunt-cli.package";

  public static void checkConfiguration(@NotNull Project project,
                                        @NotNull GruntNonSharedSettings nonSharedSettings,
                                        @NotNull GruntRunSettings settings)
    throws RuntimeConfigurationError {
    // The executable message is null, so only the Gruntfile's presence is checked, not whether it
    // can be executed.
    validateFile(settings.getGruntfilePath(), "Unspecified Gruntfile", "Gruntfile not found", null);
    NodeInterpreterUtil.checkForRunConfiguration(settings.getInterpreterRef().resolve(project));
    // The package is checked against the first name listed in the GRUNT descriptor.
    nonSharedSettings.getGruntCliPackage().validateForRunConfiguration(GRUNT.getPackageNames().get(0));
  }

  private static void validateFile(@NotNull String filePath,
                                   @NotNull String emptyPathMessage,
                                   @NotNull String fileNotFoundMessage,
                                   @Nullable String canNotExecuteFileMessage)
    throws RuntimeConfigurationError {
    // Trimming makes a path of only whitespace count as unspecified.
    if (filePath.trim().isEmpty()) {
      throw new RuntimeConfigurationError(emptyPathMessage);
    }
    File file = new File(filePath);
    // A relative path fails as not found even if such a file exists relative to the working
    // directory.
    if (!file.isAbsolute() || !file.isFile()) {
      throw new RuntimeConfigurationError(fileNotFoundMessage);
    }
    if (canNotExecuteFileMessage != null && !file.canExecute()) {
      throw new RuntimeConfigurationError(canNotExecuteFileMessage);
    }
  }

  @NotNull
  public static String getBaseTaskName(@NotNull String fullTaskName) {
    // The name is cut at the first colon only. For example, "concat:dist" and "concat:dist:x" both
    // give "concat", and a name with no colon is returned whole.
    int ind = fullTaskName.indexOf(':');
    if (ind == -1) {
      return fullTaskName;
    }
    return fullTaskName.substring(0, ind);
  }

  @NotNull
  public static GruntNonSharedSettings getGruntPackage(@NotNull Project project,
                                                       @Nullable NodeJsInterpreter interpreter,
                                                       @Nullable VirtualFile contextGruntfile) {
    String packageDir = PropertiesComponent.getInstance(project).getValue(STORAGE_GRUNT_CLI_PACKAGE_DIR_PATH);
    // Detection runs only when no non-empty path is stored.
    if (StringUtil.isEmpty(packageDir)) {
      NodePackage pkg = GRUNT.findFirstDirectDependencyPackage(project, interpreter, contextGruntfile);
      if (GRUNT_PKG.equals(pkg.getName())) {
        SemVer version = pkg.getVersion();
        // A "grunt" package with a known version below 1.0.0, such as 0.4.5, is swapped for an
        // empty-path package, so it is neither stored nor returned. A package with an unknown
        // version is kept.
        if (version != null && !version.isGreaterOrEqualThan(1, 0, 0)) {
          pkg = new NodePackage("");
        }
      }
      if (!pkg.isEmptyPath()) {
        // Storing the detected package lets later calls skip detection.
        setGruntPackage(project, pkg);
        return new GruntNonSharedSettings(pkg);
      }
    }
    // When nothing is stored and nothing suitable is found, notNullize turns a missing stored
    // value into an empty path, and nothing is stored.
    return new GruntNonSharedSettings(new NodePackage(StringUtil.notNullize(packageDir)));
  }

  public static void setGruntPackage(@NotNull Project project, @NotNull NodePackage gruntPackage) {
    PropertiesComponent.getInstance(project).setValue(STORAGE_GRUNT_CLI_PACKAGE_DIR_PATH, gruntPackage.getSystemIndependentPath());
  }
}
