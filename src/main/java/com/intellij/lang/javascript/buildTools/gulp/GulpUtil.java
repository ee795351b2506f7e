/*
 * Static helpers for Gulp run configurations and for locating the Gulp package of a project.
 * writeToXml and readFromXml form a pair: each writes or reads the same set of child tags, and the
 * presence of the pass-parent-envs tag decides which of two environment formats is read back.
 * checkConfiguration validates settings before a run. getGulpPackage remembers the detected
 * package directory in project properties through setGulpPackage, so later calls reuse the stored
 * path instead of searching again. getGulpBinFile derives the script location from that package.
 */
package com.intellij.lang.javascript.buildTools.gulp;

import com.intellij.execution.configuration.EnvironmentVariablesComponent;
import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.javascript.nodejs.NodePackageVersion;
import com.intellij.javascript.nodejs.interpreter.NodeInterpreterUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageDescriptor;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpRunSettings;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GulpUtil {
  public static final String DEFAULT_TASK_NAME = "default";
  private static final String GULP__PACKAGE_NAME = "gulp";
  private static final String GULP_CLI__PACKAGE_NAME = "gulp-cli";
  public static final NodePackageDescriptor GULP = new NodePackageDescriptor(GULP__PACKAGE_NAME);
  /**
   * Project property key holding the Gulp package directory in system-independent form; written by
   * setGulpPackage and read back by getGulpPackage.
   */
  private static final String STORAGE_GULP_PACKAGE_DIR_PATH = "js.buildTools.gulp.gulp_package_dir";

  private static final Logger LOG = Logger.getInstance(GulpUtil.class);

  /**
   * Child tag names shared by writeToXml and readFromXml; changing one makes settings already
   * stored under the old name read back as missing for that field.
   */
  private static final String TAG_NODE_INTERPRETER_REF = "node-interpreter";
  private static final String TAG_NODE_OPTIONS = "node-options";
  private static final String TAG_GULPFILE = "gulpfile";
  private static final String TAG_TASKS = "tasks";
  private static final String TAG_ARGUMENTS = "arguments";
  private static final String TAG_TASK = "task";
  private static final String TAG_PASS_PARENT_ENV_VARS = "pass-parent-envs";

  private GulpUtil() {}

  /**
   * Appends one child per setting to parent, with the tasks list nested as a tasks element holding
   * one task child per entry in list order.
   */
  public static void writeToXml(@NotNull Element parent, @NotNull GulpRunSettings runSettings) {
    addElement(parent, TAG_NODE_INTERPRETER_REF, runSettings.getInterpreterRef().getReferenceName());
    addElement(parent, TAG_NODE_OPTIONS, runSettings.getNodeOptions());
    addElement(parent, TAG_GULPFILE, runSettings.getGulpfileSystemIndependentPath());
    parent.addContent(createTasksElement(runSettings.getTasks()));
    addElement(parent, TAG_ARGUMENTS, runSettings.getArguments());

    final EnvironmentVariablesData envData = runSettings.getEnvData();
    //noinspection deprecation
    if (runSettings.isNewEnvFormat()) {
      envData.writeExternal(parent);
    }
    else {
      addElement(parent, TAG_PASS_PARENT_ENV_VARS, Boolean.toString(envData.isPassParentEnvs()));
      EnvironmentVariablesComponent.writeExternal(parent, envData.getEnvs());
    }
  }

  /**
   * An empty textContent still produces the element, with empty text, so readFromXml sees the tag
   * as present.
   */
  private static void addElement(@NotNull Element parent, @NotNull String tagName, @NotNull String textContent) {
    Element element = new Element(tagName);
    element.addContent(textContent);
    parent.addContent(element);
  }

  @NotNull
  private static Element createTasksElement(@NotNull List<String> tasks) {
    final Element tasksElement = new Element(TAG_TASKS);
    for (String task : tasks) {
      final Element taskElement = new Element(TAG_TASK);
      taskElement.addContent(task);
      tasksElement.addContent(taskElement);
    }
    return tasksElement;
  }

  /**
   * Missing tags become empty strings, an empty task list, or an interpreter reference created
   * from a null name. The gulpfile path, written system-independent, is converted back to the
   * system-dependent form.
   */
  @NotNull
  public static GulpRunSettings.Builder readFromXml(@NotNull Element parent) {
    final GulpRunSettings.Builder builder = new GulpRunSettings.Builder();
    final String interpreterRefName = getTagValue(parent, TAG_NODE_INTERPRETER_REF);
    final NodeJsInterpreterRef interpreterRef = NodeJsInterpreterRef.create(interpreterRefName);
    builder.setInterpreterRef(interpreterRef);
    builder.setNodeOptions(StringUtil.notNullize(getTagValue(parent, TAG_NODE_OPTIONS)));
    builder.setGulpfilePath(FileUtil.toSystemDependentName(StringUtil.notNullize(getTagValue(parent, TAG_GULPFILE))));
    builder.setTasks(readTasks(parent.getChild(TAG_TASKS)));
    builder.setArguments(StringUtil.notNullize(getTagValue(parent, TAG_ARGUMENTS)));

    final EnvironmentVariablesData envData;
    // A present pass-parent-envs tag marks the old format, and that choice is also stored via
    // setNewEnvFormat so writeToXml writes back the same format. Only the exact text "false" turns
    // off passing parent variables; "False" or "yes" leave it on.
    final String passParentEnvsStr = getTagValue(parent, TAG_PASS_PARENT_ENV_VARS);
    if (passParentEnvsStr != null) {
      // LinkedHashMap keeps the variables in the order they appear in the XML.
      Map<String, String> envVars = new LinkedHashMap<>();
      EnvironmentVariablesComponent.readExternal(parent, envVars);
      //noinspection SpellCheckingInspection
      final boolean onlyCustom = Boolean.toString(false).equals(passParentEnvsStr);
      envData = EnvironmentVariablesData.create(envVars, !onlyCustom);
    }
    else {
      envData = EnvironmentVariablesData.readExternal(parent);
    }

    //noinspection deprecation
    builder.setNewEnvFormat(passParentEnvsStr == null);
    builder.setEnvData(envData);

    return builder;
  }

  /**
   * A missing tasks element yields an immutable empty list; a present one yields a new ArrayList
   * of task texts in document order.
   */
  @NotNull
  private static List<String> readTasks(@Nullable Element tasksElement) {
    if (tasksElement != null) {
      List<Element> children = tasksElement.getChildren(TAG_TASK);
      List<String> tasks = new ArrayList<>();
      for (Element child : children) {
        tasks.add(child.getText());
      }
      return tasks;
    }
    return Collections.emptyList();
  }

  /**
   * Returns the text of the first child named tagName, or null when none exists; further
   * duplicates are only logged and ignored. An empty element gives "" rather than null.
   */
  @Nullable
  private static String getTagValue(@NotNull final Element parent, @NotNull final String tagName) {
    final List<Element> children = parent.getChildren(tagName);
    if (children.size() == 0) {
      return null;
    }
    if (children.size() > 1) {
      LOG.warn("Ambiguous child: " + tagName);
    }
    final Element first = children.get(0);
    return first.getText();
  }

  /**
   * Checks run in the order gulpfile, interpreter, package, so the first failing one is the error
   * the user sees.
   */
  public static void checkConfiguration(@NotNull Project project, @NotNull NodePackage gulpPackage,
                                        @NotNull GulpRunSettings settings) throws RuntimeConfigurationError {
    // Passing null as the last message skips the executable check, since a gulpfile only needs to
    // be readable by Node.
    validateFile(settings.getGulpfilePath(), "Gulpfile is unspecified", "Gulpfile not found", null);
    NodeInterpreterUtil.checkForRunConfiguration(settings.getInterpreterRef().resolve(project));
    gulpPackage.validateForRunConfiguration(GULP.getPackageNames().get(0));
  }

  /**
   * Throws on the first failed check: a blank or whitespace-only path, then a relative path or one
   * that is not an existing regular file, then, only when canNotExecuteFileMessage is given, a
   * file that cannot be executed. A relative path to an existing file is still reported as not
   * found.
   */
  private static void validateFile(@NotNull String filePath,
                                   @NotNull String emptyPathMessage,
                                   @NotNull String fileNotFoundMessage,
                                   @Nullable String canNotExecuteFileMessage) throws RuntimeConfigurationError {
    if (filePath.trim().isEmpty()) {
      throw new RuntimeConfigurationError(emptyPathMessage);
    }

    final File file = new File(filePath);
    if (!file.isAbsolute() || !file.isFile()) {
      throw new RuntimeConfigurationError(fileNotFoundMessage);
    }

    if (canNotExecuteFileMessage != null && !file.canExecute()) {
      throw new RuntimeConfigurationError(canNotExecuteFileMessage);
    }
  }

  /**
   * Matches only the exact package name gulp; gulp-cli is recognised separately by
   * isGulpCliPackage.
   */
  @Contract(value = "null -> false", pure = true)
  public static boolean isGulpPackage(@Nullable NodePackageVersion nodePackageVersion) {
    return nodePackageVersion != null && GULP__PACKAGE_NAME.equals(nodePackageVersion.getPackageName());
  }

  @Contract(value = "null -> false", pure = true)
  public static boolean isGulpCliPackage(@Nullable NodePackageVersion nodePackageVersion) {
    return nodePackageVersion != null && GULP_CLI__PACKAGE_NAME.equals(nodePackageVersion.getPackageName());
  }

  /**
   * A stored directory always wins. Only when nothing is stored does it search for a direct gulp
   * dependency for the given context file; a found package is stored and returned. Otherwise it
   * wraps the stored value, which is an empty path when nothing was stored or found.
   */
  @NotNull
  public static NodePackage getGulpPackage(@NotNull Project project, @Nullable NodeJsInterpreter interpreter,
                                           @Nullable VirtualFile contextGruntfile) {
    PropertiesComponent properties = PropertiesComponent.getInstance(project);
    //noinspection deprecation
    final String packageDir = properties.getValue(STORAGE_GULP_PACKAGE_DIR_PATH);
    if (StringUtil.isEmpty(packageDir)) {
      NodePackage pkg = GULP.findFirstDirectDependencyPackage(project, interpreter, contextGruntfile);
      if (!pkg.isEmptyPath()) {
        setGulpPackage(project, pkg);
        return pkg;
      }
    }
    return new NodePackage(StringUtil.notNullize(packageDir));
  }

  public static void setGulpPackage(@NotNull Project project, @NotNull NodePackage gulpPackage) {
    PropertiesComponent properties = PropertiesComponent.getInstance(project);
    //noinspection deprecation
    properties.setValue(STORAGE_GULP_PACKAGE_DIR_PATH, gulpPackage.getSystemIndependentPath());
  }

  @NotNull
  public static File getGulpBinFile(@NotNull NodePackage gulpPackage) {
    // For example a package at /p/node_modules/gulp yields /p/node_modules/gulp/bin/gulp.js on
    // Unix.
    return new File(gulpPackage.getSystemDependentPath(), "bin" + File.separator + "gulp.js");
  }
}
