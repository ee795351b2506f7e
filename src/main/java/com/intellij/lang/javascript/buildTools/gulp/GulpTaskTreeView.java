/*
 * Fills and draws the Gulp tool window tree: each gulpfile node gets one child per GulpTask, or
 * one grayed placeholder when the gulpfile has no tasks. The base JsbtTaskTreeView calls the
 * overridden hooks to fill, sort, draw, identify and act on nodes. Tasks are recognised only by a
 * GulpTask user object, so gulpfile nodes and the placeholder string fall through to other
 * branches. A selection becomes a task set only when every selected node is a task of one
 * gulpfile. Jumping to source looks up the task's call expression in the gulpfile's PSI under a
 * read action.
 */
package com.intellij.lang.javascript.buildTools.gulp;

import com.intellij.icons.AllIcons;
import com.intellij.lang.javascript.buildTools.base.JsbtFileStructure;
import com.intellij.lang.javascript.buildTools.base.JsbtSortingMode;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskSet;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskTreeView;
import com.intellij.lang.javascript.buildTools.base.JsbtTree;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.lang.javascript.buildTools.gulp.codeInsight.GulpfilePsiStructure;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import icons.JavaScriptLanguageIcons;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.tree.DefaultMutableTreeNode;
import java.util.List;

/**
 * The gulpfiles of the Gulp tool window and their tasks, each task with the tasks it depends on.
 */
public class GulpTaskTreeView extends JsbtTaskTreeView {
  /**
   * Placeholder user object. customizeCell matches it with equals to draw it grayed, and because
   * it is not a GulpTask, hasTaskNodes and the selection logic pass over it.
   */
  private static final String NO_TASKS_FOUND = "No tasks found";

  public GulpTaskTreeView(@NotNull GulpService service, @NotNull Project project, @Nullable String layoutPlace) {
    super(service, project, layoutPlace);
  }

  /**
   * Callers treat a null result as "not a task node", which covers gulpfile nodes, the placeholder
   * and a null node.
   */
  @Nullable
  private static GulpTask getTask(@Nullable DefaultMutableTreeNode node) {
    return JsbtTree.getUserObject(node, GulpTask.class);
  }

  @Override
  protected void addBuildfileChildren(@NotNull DefaultMutableTreeNode buildfileTreeNode, @NotNull JsbtFileStructure structure) {
    GulpfileStructure gulpfileStructure = (GulpfileStructure)structure;
    for (GulpTask task : gulpfileStructure.getTasks()) {
      // The false argument means task nodes never take children. An empty task list gets the
      // placeholder instead, so a gulpfile node always has at least one child.
      buildfileTreeNode.add(new DefaultMutableTreeNode(task, false));
    }
    if (gulpfileStructure.getTasks().isEmpty()) {
      buildfileTreeNode.add(new DefaultMutableTreeNode(NO_TASKS_FOUND, false));
    }
  }

  @Override
  protected int compareNodes(@NotNull DefaultMutableTreeNode node1,
                             @NotNull DefaultMutableTreeNode node2,
                             @NotNull JsbtSortingMode sortingMode) {
    GulpTask task1 = getTask(node1);
    GulpTask task2 = getTask(node2);
    // Non-task nodes sort after task nodes: a task against the placeholder gives -1, the
    // placeholder against a task gives 1, and two non-task nodes compare as 0.
    if (task1 == null || task2 == null) {
      return task1 == null && task2 == null ? 0 : task1 == null ? 1 : -1;
    }
    if (sortingMode == JsbtSortingMode.NAME) {
      return task1.getName().compareTo(task2.getName());
    }
    // Definition order is the position in task1's structure list, so a task listed third sorts
    // after one listed first. A task missing from that list gets index -1 from indexOf.
    List<GulpTask> tasks = task1.getStructure().getTasks();
    return Integer.compare(tasks.indexOf(task1), tasks.indexOf(task2));
  }

  @Override
  protected boolean hasTaskNodes(@NotNull DefaultMutableTreeNode buildfileTreeNode) {
    for (int i = 0; i < buildfileTreeNode.getChildCount(); i++) {
      // tryCast gives null for a child that is not a DefaultMutableTreeNode; getTask then gives
      // null and the child is skipped.
      if (getTask(ObjectUtils.tryCast(buildfileTreeNode.getChildAt(i), DefaultMutableTreeNode.class)) != null) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected void customizeCell(@NotNull Project project, @NotNull ColoredTreeCellRenderer renderer, @NotNull DefaultMutableTreeNode node) {
    // The checks run in order: gulpfile node, then the placeholder, then a task. A node that
    // matches none of them is left without text.
    GulpfileStructure structure = GulpfileStructure.getUserObject(node);
    if (structure != null) {
      renderer.setIcon(JavaScriptLanguageIcons.BuildTools.Gulp16);
      renderer.append(JsbtUtil.getRelativePath(project, structure.getBuildfile()));
      return;
    }
    if (NO_TASKS_FOUND.equals(node.getUserObject())) {
      renderer.append(NO_TASKS_FOUND, SimpleTextAttributes.GRAYED_ATTRIBUTES);
      return;
    }
    GulpTask task = getTask(node);
    if (task != null) {
      renderer.setIcon(AllIcons.Nodes.C_plocal);
      // The task named GulpUtil.DEFAULT_TASK_NAME is drawn bold. Any dependencies follow after two
      // spaces, grayed and comma-joined, for example "build  clean, lint".
      boolean isDefault = GulpUtil.DEFAULT_TASK_NAME.equals(task.getName());
      renderer.append(task.getName(), isDefault ? SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES : SimpleTextAttributes.REGULAR_ATTRIBUTES);
      if (!task.getDependencies().isEmpty()) {
        renderer.append("  ", SimpleTextAttributes.REGULAR_ATTRIBUTES);
        renderer.append(StringUtil.join(task.getDependencies(), ", "), SimpleTextAttributes.GRAYED_ATTRIBUTES);
      }
    }
  }

  @Nullable
  @Override
  protected String getPersistentId(@Nullable DefaultMutableTreeNode node) {
    // Gulpfile nodes are keyed by their file path and task nodes by task name; every other node
    // gets null.
    GulpfileStructure structure = GulpfileStructure.getUserObject(node);
    if (structure != null) {
      return structure.getBuildfile().getPath();
    }
    GulpTask task = getTask(node);
    return task != null ? task.getName() : null;
  }

  @Nullable
  @Override
  protected String getPresentableTaskName(@NotNull DefaultMutableTreeNode node) {
    GulpTask task = getTask(node);
    return task != null ? task.getName() : null;
  }

  @Nullable
  @Override
  protected JsbtTaskSet createTaskSetFromSelectedNodes() {
    // Every selected node must be a task of the same gulpfile, or the result is null. Selecting
    // tasks a and b of one file gives the set [a, b] in selection order. Adding a task from
    // another gulpfile, or the placeholder, gives null.
    List<DefaultMutableTreeNode> nodes = getSelectedNodes();
    if (nodes.isEmpty()) return null;
    GulpfileStructure resultStructure = null;
    List<String> names = new SmartList<>();
    for (DefaultMutableTreeNode node : nodes) {
      GulpTask task = getTask(node);
      if (task == null || resultStructure != null && !resultStructure.equals(task.getStructure())) {
        return null;
      }
      resultStructure = task.getStructure();
      names.add(task.getName());
    }
    return resultStructure != null ? new JsbtTaskSet(resultStructure, names) : null;
  }

  @Nullable
  @Override
  protected Navigatable createJumpToSourceDescriptor(@NotNull Project project, @NotNull DefaultMutableTreeNode node) {
    GulpTask task = getTask(node);
    // A task whose gulpfile is no longer valid has nothing to jump to, so the PSI lookup is
    // skipped.
    if (task == null || !task.getStructure().getGulpfile().isValid()) {
      return null;
    }
    // The PSI is read inside a read action. The result is null when the file's PSI is not a JSFile
    // or no call by the task's name is found.
    return ReadAction.compute(() -> {
      PsiFile psiFile = PsiManager.getInstance(project).findFile(task.getStructure().getGulpfile());
      if (!(psiFile instanceof JSFile)) {
        return null;
      }
      JSCallExpression call = GulpfilePsiStructure.get((JSFile)psiFile).getPsiByName(task.getName());
      return call instanceof Navigatable ? (Navigatable)call : null;
    });
  }
}
