/*
 * Supplies the Grunt-specific parts of a generic run-anything provider: the command line shown for
 * a task run action, the service to read tasks from, the prefix users type, and the texts for the
 * completion group and help placeholder.
 */
package com.intellij.lang.javascript.buildTools.grunt;

import com.intellij.lang.javascript.buildTools.base.JsbtService;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskRunAction;
import com.intellij.lang.javascript.buildTools.runAnything.JsbtRunAnythingProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GruntRunAnythingProvider extends JsbtRunAnythingProvider {
  @Override
  @NotNull
  public String getCommand(@NotNull JsbtTaskRunAction value) {
    final List<String> taskNames = value.getTaskSet().getTaskNames();
    // The task names are joined with single spaces, so tasks build and test give "grunt build
    // test", and an empty task list gives "grunt " with a trailing space.
    return "grunt " + StringUtil.join(taskNames, " ");
  }

  @NotNull
  @Override
  protected JsbtService getService() {
    return GruntService.getInstance();
  }

  @NotNull
  @Override
  protected String getCommandPrefix(@NotNull Project project) {
    return "grunt";
  }

  @Nullable
  @Override
  public String getCompletionGroupTitle() {
    return "Grunt tasks";
  }

  @Nullable
  public String getHelpCommandPlaceholder() {
    return "grunt <task name>";
  }

}
