/*
 * Connects the shared run-anything support to Gulp. It supplies the Gulp service whose tasks are
 * offered, the "gulp" prefix a typed command starts with, and the labels for the completion group
 * and help hint. A chosen task set is turned back into a command line.
 */
package com.intellij.lang.javascript.buildTools.gulp;

import com.intellij.lang.javascript.buildTools.base.JsbtService;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskRunAction;
import com.intellij.lang.javascript.buildTools.runAnything.JsbtRunAnythingProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GulpRunAnythingProvider extends JsbtRunAnythingProvider {

  @Override
  @NotNull
  public String getCommand(@NotNull final JsbtTaskRunAction value) {
    // Task names are joined with single spaces in the order the task set gives them, e.g. build
    // and watch give "gulp build watch". An empty set yields "gulp " with a trailing space.
    return "gulp " + StringUtil.join(value.getTaskSet().getTaskNames(), " ");
  }

  @Override
  @NotNull
  protected JsbtService getService() {
    return GulpService.getInstance();
  }

  @Override
  @NotNull
  protected String getCommandPrefix(@NotNull Project project) {
    return "gulp";
  }

  @Nullable
  @Override
  public String getCompletionGroupTitle() {
    return "Gulp tasks";
  }

  @Nullable
  public String getHelpCommandPlaceholder() {
    return "gulp <task name>";
  }
}
