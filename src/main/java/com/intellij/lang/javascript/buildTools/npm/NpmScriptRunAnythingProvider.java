/*
 * A Run Anything provider for package.json scripts. It builds the command text and icon for a task
 * run action, choosing yarn or npm from the project's package manager reference. The command is
 * the prefix followed by every task name joined with spaces, for example "yarn run build test".
 */
package com.intellij.lang.javascript.buildTools.npm;

import com.intellij.javascript.nodejs.npm.NpmManager;
import com.intellij.javascript.nodejs.npm.NpmUtil;
import com.intellij.lang.javascript.buildTools.base.JsbtService;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskRunAction;
import com.intellij.lang.javascript.buildTools.runAnything.JsbtRunAnythingProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import icons.JavaScriptLanguageIcons;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

/**
 * Offers the scripts of the package.json files of the project in Run Anything as "npm run &lt;script&gt;", or as
 * "yarn run &lt;script&gt;" when the project's package manager is yarn.
 */
public class NpmScriptRunAnythingProvider extends JsbtRunAnythingProvider {

  @NotNull
  public static Icon getIcon(boolean yarn) {
    return yarn ? JavaScriptLanguageIcons.Nodejs.Yarn : JavaScriptLanguageIcons.BuildTools.Npm.Npm_16;
  }

  private static boolean isYarn(@NotNull Project project) {
    return NpmUtil.isYarnAlikePackageRef(NpmManager.getInstance(project).getPackageRef());
  }

  @NotNull
  @Override
  public String getCommand(@NotNull JsbtTaskRunAction value) {
    Project project = value.getProject();
    // With no project, the prefix falls back to "npm run", and getIcon likewise shows the npm
    // icon.
    String prefix = project != null ? getCommandPrefix(project) : "npm run";
    return prefix + " " + StringUtil.join(value.getTaskSet().getTaskNames(), " ");
  }

  @Nullable
  @Override
  public Icon getIcon(@NotNull JsbtTaskRunAction value) {
    Project project = value.getProject();
    return getIcon(project != null && isYarn(project));
  }

  @NotNull
  @Override
  protected JsbtService getService() {
    return NpmScriptsService.getInstance();
  }

  @NotNull
  @Override
  protected String getCommandPrefix(@NotNull Project project) {
    // Any package reference that NpmUtil treats as yarn-like selects "yarn run"; every other
    // reference gets "npm run".
    return isYarn(project) ? "yarn run" : "npm run";
  }

  @Nullable
  @Override
  public String getCompletionGroupTitle() {
    return "npm scripts";
  }

  @Nullable
  @Override
  public String getHelpCommandPlaceholder() {
    return "npm run <script name>";
  }
}
