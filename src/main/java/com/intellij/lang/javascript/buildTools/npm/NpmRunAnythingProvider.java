/*
 * Merges npm scripts and built-in npm commands into one Run Anything provider under the "npm"
 * group. Results from NpmScriptRunAnythingProvider and NpmCommandRunAnythingProvider are wrapped
 * in NpmAction so both kinds share one value type. getCommand and actionPerformed pass each
 * wrapper back to the provider or action it came from. Scripts come before commands both in
 * listing and in exact matching.
 */
package com.intellij.lang.javascript.buildTools.npm;

import com.intellij.ide.actions.runAnything.activity.RunAnythingAnActionProvider;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskRunAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NpmRunAnythingProvider extends RunAnythingAnActionProvider<NpmRunAnythingProvider.NpmAction> {
  /**
   * Holds exactly one of a script action or a command action; the other field is null. Text,
   * description and icon are copied from the wrapped action.
   */
  static class NpmAction extends DumbAwareAction {
    private final JsbtTaskRunAction myJsbtAction;
    private final NpmCommandRunAnythingProvider.NpmCommandAction myCommandAction;

    NpmAction(@NotNull JsbtTaskRunAction jsbtAction) {
      super(jsbtAction.getTemplateText(),
            jsbtAction.getTemplatePresentation().getDescription(),
            jsbtAction.getTemplatePresentation().getIcon());
      myJsbtAction = jsbtAction;
      myCommandAction = null;
    }

    NpmAction(@NotNull NpmCommandRunAnythingProvider.NpmCommandAction commandAction) {
      super(commandAction.getTemplateText(),
            commandAction.getTemplatePresentation().getDescription(),
            commandAction.getTemplatePresentation().getIcon());
      myJsbtAction = null;
      myCommandAction = commandAction;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      // The constructors leave exactly one field non-null, so the else branch always has a command
      // action.
      if (myJsbtAction != null) {
        myJsbtAction.actionPerformed(e);
      }
      else {
        myCommandAction.actionPerformed(e);
      }
    }

    public boolean isNpmScriptAction() {
      return myJsbtAction != null;
    }

    /**
     * Returns null for command-backed wrappers despite the annotation; call only when
     * isNpmScriptAction is true, as getCommand does.
     */
    @NotNull
    JsbtTaskRunAction getJsbtAction() {
      return myJsbtAction;
    }

    /**
     * Returns null for script-backed wrappers; call only when isNpmScriptAction is false.
     */
    @NotNull
    NpmCommandRunAnythingProvider.NpmCommandAction getCommandAction() {
      return myCommandAction;
    }
  }

  public static final String HELP_GROUP_TITLE = "Node.js";
  private static final String GROUP_TITLE = "npm";
  private static final NpmScriptRunAnythingProvider NPM_SCRIPTS_INSTANCE = new NpmScriptRunAnythingProvider();
  private static final NpmCommandRunAnythingProvider NPM_COMMAND_INSTANCE = new NpmCommandRunAnythingProvider();

  @Nullable
  @Override
  public NpmAction findMatchingValue(@NotNull DataContext dataContext, @NotNull String pattern) {
    // Scripts are tried first, so a script whose text equals a command's text wins.
    JsbtTaskRunAction value = NPM_SCRIPTS_INSTANCE.findMatchingValue(dataContext, pattern);
    if (value != null) {
      return new NpmAction(value);
    }
    NpmCommandRunAnythingProvider.NpmCommandAction action = NPM_COMMAND_INSTANCE.findMatchingValue(dataContext, pattern);
    return action != null ? new NpmAction(action) : null;
  }

  @NotNull
  @Override
  public Collection<NpmAction> getValues(@NotNull DataContext dataContext, @NotNull String pattern) {
    Project project = CommonDataKeys.PROJECT.getData(dataContext);
    if (project == null) return Collections.emptyList();
    // Checked once here so that script and command lookups are skipped for patterns outside the
    // npm prefix.
    if (!NPM_SCRIPTS_INSTANCE.hasCommandPrefix(project, pattern)) return Collections.emptyList();
    List<NpmAction> result = new ArrayList<>();
    // Scripts are added before commands, fixing their order in the completion list.
    for (JsbtTaskRunAction action : NPM_SCRIPTS_INSTANCE.getValues(dataContext, pattern)) {
      result.add(new NpmAction(action));
    }
    for (NpmCommandRunAnythingProvider.NpmCommandAction action : NPM_COMMAND_INSTANCE.getValues(dataContext, pattern)) {
      result.add(new NpmAction(action));
    }
    return result;
  }

  @NotNull
  @Override
  public String getCommand(@NotNull NpmAction value) {
    // Uses the wrapped action's own provider, so the shown text matches what that provider's
    // findMatchingValue compares against.
    return value.isNpmScriptAction() ? NPM_SCRIPTS_INSTANCE.getCommand(value.getJsbtAction())
                                     : NPM_COMMAND_INSTANCE.getCommand(value.getCommandAction());
  }

  @Nullable
  @Override
  public String getCompletionGroupTitle() {
    return GROUP_TITLE;
  }

  @Nullable
  @Override
  public String getHelpGroupTitle() {
    return HELP_GROUP_TITLE;
  }

  @Nullable
  @Override
  public Icon getHelpIcon() {
    return NPM_SCRIPTS_INSTANCE.getHelpIcon();
  }

  @Nullable
  @Override
  public String getHelpCommandPlaceholder() {
    return "npm <command>";
  }

  @Nullable
  @Override
  public String getHelpCommand() {
    return "npm";
  }
}
