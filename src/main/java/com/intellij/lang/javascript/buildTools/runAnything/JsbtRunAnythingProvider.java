/*
 * Supplies Run Anything entries that run JavaScript build-tool tasks, with subclasses choosing the
 * service, the command prefix and each entry's command text. When the typed text begins with the
 * prefix as a whole word, getValues walks the build files known to the service's file manager,
 * takes each one's structure and makes one run action per task name. findMatchingValue then picks
 * the first action whose command equals the typed text exactly. Help entries reuse the service's
 * name and icon.
 */
package com.intellij.lang.javascript.buildTools.runAnything;

import com.intellij.ide.actions.runAnything.activity.RunAnythingAnActionProvider;
import com.intellij.lang.javascript.buildTools.base.JsbtFileManager;
import com.intellij.lang.javascript.buildTools.base.JsbtFileStructure;
import com.intellij.lang.javascript.buildTools.base.JsbtService;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskRunAction;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskSet;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JsbtRunAnythingProvider extends RunAnythingAnActionProvider<JsbtTaskRunAction> {

  @Nullable
  @Override
  public JsbtTaskRunAction findMatchingValue(@NotNull DataContext dataContext, @NotNull String pattern) {
    // Returns the first task whose full command equals the typed text, in build-file then
    // task order.
    return ContainerUtil.find(getValues(dataContext, pattern), value -> getCommand(value).equals(pattern));
  }

  @NotNull
  @Override
  public Collection<JsbtTaskRunAction> getValues(@NotNull DataContext dataContext, @NotNull String pattern) {
    final Project project = getProject(dataContext);
    if (project == null) return Collections.emptyList();
    // Text without the tool's prefix yields no entries, so no build file structures are read for
    // it.
    if (!hasCommandPrefix(project, pattern)) return Collections.emptyList();

    List<JsbtFileStructure> structures = getFileStructures(project);
    List<JsbtTaskRunAction> actions = new ArrayList<>();
    for (JsbtFileStructure structure : structures) {
      // A task name found in two build files gives two separate entries; findMatchingValue returns
      // the one from the earlier file.
      for (String taskName : structure.getTaskNames()) {
        actions.add(createAction(project, structure, taskName));
      }
    }
    return actions;
  }

  /**
   * With prefix "gulp", both "gulp" and "gulp build" match, while "gulpfile" fails because the
   * character after the prefix is 'f', and "gul" fails startsWith.
   */
  public boolean hasCommandPrefix(@NotNull Project project, @NotNull String pattern) {
    String prefix = getCommandPrefix(project);
    // the prefix must be the whole pattern or be followed by a space
    return pattern.startsWith(prefix) && (pattern.length() == prefix.length() || pattern.charAt(prefix.length()) == ' ');
  }

  @NotNull
  @Override
  public abstract String getCommand(@NotNull JsbtTaskRunAction value);

  @NotNull
  protected abstract JsbtService getService();

  @NotNull
  protected abstract String getCommandPrefix(@NotNull Project project);

  /**
   * Reads only the file manager's cached structure; a null result is dropped by getFileStructures,
   * so that build file adds no tasks.
   */
  @Nullable
  protected JsbtFileStructure getBuildfileStructure(@NotNull Project project, @NotNull VirtualFile buildfile) {
    return getService().getFileManager(project).getCachedStructure(buildfile);
  }

  @NotNull
  private JsbtTaskRunAction createAction(@NotNull Project project, @NotNull JsbtFileStructure structure, @NotNull String taskName) {
    // The task set holds exactly one task name, so each entry runs a single task.
    JsbtTaskSet task = new JsbtTaskSet(structure, Collections.singletonList(taskName));
    JsbtTaskRunAction action = new JsbtTaskRunAction(project, getService(), task);
    action.setIcon(getIcon(action));
    return action;
  }

  @Nullable
  @Override
  public abstract String getCompletionGroupTitle();

  @NotNull
  protected List<JsbtFileStructure> getFileStructures(@NotNull Project project) {
    JsbtFileManager fileManager = getService().getFileManager(project);
    List<JsbtFileStructure> result = new ArrayList<>();
    for (VirtualFile buildfile : fileManager.getBuildfiles()) {
      ContainerUtil.addIfNotNull(result, getBuildfileStructure(project, buildfile));
    }
    return result;
  }

  @Override
  public @Nullable String getHelpGroupTitle() {
    return "Node.js";
  }

  @Override
  public @Nullable String getHelpCommand() {
    return getService().getName();
  }

  @Override
  public @Nullable Icon getHelpIcon() {
    return getService().getIcon();
  }
  
  /**
   * Null when the data context carries no project, which getValues turns into an empty list.
   */
  @Nullable
  private static Project getProject(@NotNull DataContext dataContext) {
    return CommonDataKeys.PROJECT.getData(dataContext);
  }

}
