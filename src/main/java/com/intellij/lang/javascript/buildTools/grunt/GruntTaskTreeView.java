/*
 * Builds and draws the Grunt task tree and turns tree nodes into runnable task sets and source
 * locations. Each Gruntfile node gets its alias tasks as leaves, then its core tasks, each with
 * its target tasks as children. When neither alias nor core tasks exist, the node gets a grayed
 * placeholder instead. Sorting puts alias tasks ahead of core tasks, then orders by name or by
 * position in the structure's lists. A selection becomes a task set only when every selected node
 * is a task from one Gruntfile. Jump-to-source looks in the task's own file, then in the
 * Gruntfile, and uses a library file only as a last resort.
 */
package com.intellij.lang.javascript.buildTools.grunt;

import com.intellij.execution.Location;
import com.intellij.execution.PsiLocation;
import com.intellij.icons.AllIcons;
import com.intellij.lang.javascript.buildTools.base.JsbtFileStructure;
import com.intellij.lang.javascript.buildTools.base.JsbtSortingMode;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskSet;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskTreeView;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.lang.javascript.buildTools.grunt.codeInsight.GruntfilePsiStructure;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;

import icons.JavaScriptLanguageIcons;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GruntTaskTreeView extends JsbtTaskTreeView {
  private static final String NO_TASKS_FOUND = "No tasks found";

  public GruntTaskTreeView(@NotNull GruntService service, @NotNull Project project, @Nullable String layoutPlace) {
    super(service, project, layoutPlace);
  }

  @Override
  protected void addBuildfileChildren(@NotNull DefaultMutableTreeNode buildfileTreeNode, @NotNull JsbtFileStructure _structure) {
    // The cast requires a GruntfileStructure; any other structure type throws ClassCastException
    // here.
    GruntfileStructure structure = (GruntfileStructure)_structure;
    for (GruntAliasTask aliasTask : structure.getAliasTasks()) {
      DefaultMutableTreeNode node = new DefaultMutableTreeNode(aliasTask, false);
      buildfileTreeNode.add(node);
    }
    for (GruntCoreTask coreTask : structure.getCoreTasks()) {
      DefaultMutableTreeNode coreTaskNode = new DefaultMutableTreeNode(coreTask, true);
      for (GruntTargetTask targetTask : coreTask.getTargetTasks()) {
        coreTaskNode.add(new DefaultMutableTreeNode(targetTask, false));
      }
      buildfileTreeNode.add(coreTaskNode);
    }

    // The placeholder is a plain string user object, so customizeCell spots it by equality and
    // hasTaskNodes does not count it as a task.
    if (structure.getAliasTasks().isEmpty() && structure.getCoreTasks().isEmpty()) {
      buildfileTreeNode.add(new DefaultMutableTreeNode(NO_TASKS_FOUND, false));
    }
  }

  @Override
  protected int compareNodes(@NotNull DefaultMutableTreeNode node1,
                             @NotNull DefaultMutableTreeNode node2,
                             @NotNull JsbtSortingMode sortingMode) {
    GruntTask task1 = GruntTask.getUserObject(node1);
    GruntTask task2 = GruntTask.getUserObject(node2);
    if (task1 == null || task2 == null) {
      // Nodes without a task, such as the placeholder, sort after task nodes, and two such nodes
      // compare as equal.
      return task1 == null && task2 == null ? 0 : task1 == null ? 1 : -1;
    }

    // The XOR is true only when exactly one side is an alias task, so alias tasks come before core
    // tasks in both sorting modes.
    if (task1 instanceof GruntAliasTask ^ task2 instanceof GruntAliasTask) {
      return task1 instanceof GruntAliasTask ? -1 : 1;
    }

    if (sortingMode == JsbtSortingMode.NAME) {
      return task1.getName().compareTo(task2.getName());
    }
    else {
      int position1 = getPosition(task1);
      int position2 = getPosition(task2);
      // The positions come from indexOf, so they are small and at least -1, and the subtraction
      // cannot overflow. For example, alias indexes 2 and 0 give 2, which puts the second alias
      // first. Target tasks both give -1 and so compare as equal.
      return position1 - position2;
    }
  }

  /**
   * Gives the task's index in the structure's list for its kind, or -1 for other kinds and for
   * tasks not found in that list.
   */
  private static int getPosition(@NotNull GruntTask task) {
    GruntfileStructure structure = task.getStructure();
    if (task instanceof GruntAliasTask) {
      return structure.getAliasTasks().indexOf(task);
    }
    if (task instanceof GruntCoreTask) {
      return structure.getCoreTasks().indexOf(task);
    }
    return -1;
  }

  @Override
  protected boolean hasTaskNodes(@NotNull DefaultMutableTreeNode gruntfileTreeNode) {
    int childCount = gruntfileTreeNode.getChildCount();
    for (int i = 0; i < childCount; i++) {
      // Only children that carry a GruntTask count, so a Gruntfile that shows just the placeholder
      // reports no task nodes.
      DefaultMutableTreeNode child = ObjectUtils.tryCast(gruntfileTreeNode.getChildAt(i), DefaultMutableTreeNode.class);
      GruntTask task = GruntTask.getUserObject(child);
      if (task != null) return true;
    }
    return false;
  }

  @Override
  protected void customizeCell(@NotNull Project project, @NotNull ColoredTreeCellRenderer renderer, @NotNull DefaultMutableTreeNode node) {
    // The tooltip is cleared first because the renderer is reused for each cell. Otherwise one
    // core task's tooltip could carry over to the next node drawn.
    renderer.setToolTipText(null);

    GruntfileStructure structure = GruntfileStructure.getUserObject(node);
    if (structure != null) {
      renderer.setIcon(JavaScriptLanguageIcons.BuildTools.Grunt.Grunt);
      renderer.setIconOnTheRight(false);
      renderer.append(JsbtUtil.getRelativePath(project, structure.getBuildfile()));
      return;
    }

    if (NO_TASKS_FOUND.equals(node.getUserObject())) {
      renderer.append(NO_TASKS_FOUND, SimpleTextAttributes.GRAYED_ATTRIBUTES);
      return;
    }

    GruntTask task = GruntTask.getUserObject(node);
    if (task != null) {
      renderer.setIcon(AllIcons.Nodes.C_plocal);

      SimpleTextAttributes nameAttr = SimpleTextAttributes.REGULAR_ATTRIBUTES;
      // An alias task named "default" is drawn in bold.
      if (task instanceof GruntAliasTask && GruntUtil.DEFAULT_TASK_NAME.equals(task.getName())) {
        nameAttr = SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES;
      }

      String text = task.getName();
      // Target nodes sit under their core task, so they show only the target name.
      if (task instanceof GruntTargetTask) {
        text = ((GruntTargetTask)task).getTargetName();
      }
      renderer.append(text, nameAttr);
      // Only core tasks get a tooltip, and only when they have info.
      if (task.getInfo() != null && task instanceof GruntCoreTask) {
        renderer.setToolTipText(task.getInfo());
      }
      if (task instanceof GruntAliasTask) {
        List<String> dependencies = ((GruntAliasTask)task).getDependencies();
        if (!dependencies.isEmpty()) {
          renderer.append("  ", SimpleTextAttributes.REGULAR_ATTRIBUTES);
          // For example, dependencies [jshint, uglify] are drawn after two spaces as "jshint,
          // uglify" in small gray text.
          renderer.append(StringUtil.join(dependencies, ", "), SimpleTextAttributes.GRAYED_SMALL_ATTRIBUTES);
        }
      }
    }
  }

  @Nullable
  @Override
  protected String getPersistentId(@Nullable DefaultMutableTreeNode node) {
    GruntfileStructure structure = GruntfileStructure.getUserObject(node);
    if (structure != null) {
      // A Gruntfile node is identified by its file path, and a task node by its task name.
      return structure.getBuildfile().getPath();
    }

    GruntTask gruntTask = GruntTask.getUserObject(node);
    return gruntTask != null ? gruntTask.getName() : null;
  }

  @Override
  protected String getPresentableTaskName(@NotNull DefaultMutableTreeNode node) {
    GruntTask task = GruntTask.getUserObject(node);
    return task != null ? task.getName() : null;
  }

  @Nullable
  @Override
  protected JsbtTaskSet createTaskSetFromSelectedNodes() {
    // Any selected node without a task, or tasks from two different Gruntfiles, makes the whole
    // selection produce null.
    List<DefaultMutableTreeNode> nodes = getSelectedNodes();
    if (nodes.isEmpty()) return null;

    GruntfileStructure resultStructure = null;
    List<String> taskNames = new SmartList<>();
    for (DefaultMutableTreeNode node : nodes) {
      GruntTask task = GruntTask.getUserObject(node);
      if (task == null) {
        return null;
      }
      GruntfileStructure structure = task.getStructure();
      if (resultStructure != null) {
        if (!resultStructure.equals(structure)) {
          return null;
        }
      }
      else {
        resultStructure = structure;
      }
      taskNames.add(task.getName());
    }
    if (resultStructure == null) return null;
    return new JsbtTaskSet(resultStructure, taskNames);
  }

  @Nullable
  @Override
  protected Navigatable createJumpToSourceDescriptor(@NotNull Project project, @NotNull DefaultMutableTreeNode node) {
    PsiElement element = null;
    GruntTask task = GruntTask.getUserObject(node);
    if (task != null) {
      VirtualFile gruntfile = task.getStructure().getBuildfile();
      // A Gruntfile that is no longer valid gives no navigation target.
      if (!gruntfile.isValid()) return null;

      String taskFilePath = task.getFilePath();
      VirtualFile taskFile = null;
      if (taskFilePath != null) {
        // An absolute task path is looked up in the local file system, and a relative one is
        // resolved against the Gruntfile's directory.
        if (FileUtil.isAbsolutePlatformIndependent(taskFilePath)) {
          taskFile = LocalFileSystem.getInstance().findFileByPath(taskFilePath);
        }
        else {
          taskFile = gruntfile.getParent().findFileByRelativePath(taskFilePath);
        }
      }

      boolean libraryTaskFile = false;
      // The task's own file is searched first only if it is a valid, separate, non-directory file
      // that is not a probable library file. A library file is kept for the last step.
      if (taskFile != null && taskFile.isValid() && !taskFile.isDirectory() && !taskFile.equals(gruntfile)) {
        libraryTaskFile = JSLibraryUtil.isProbableLibraryFile(taskFile);
        if (!libraryTaskFile) {
          element = findPsiElementInFile(project, task, taskFile);
        }
      }

      if (element == null) {
        element = findPsiElementInFile(project, task, gruntfile);
      }
      if (element == null && libraryTaskFile) {
        element = findPsiElementInFile(project, task, taskFile);
      }
      if (element != null) {
        // If no location can be built from the element, the method falls through and returns null.
        Location location = PsiLocation.fromPsiElement(element);
        if (location != null) {
          return location.getOpenFileDescriptor();
        }
      }
    }
    return null;
  }

  @Nullable
  private static PsiElement findPsiElementInFile(@NotNull Project project,
                                                 @NotNull GruntTask task,
                                                 @NotNull VirtualFile file) {
    // Files with no PSI or that are not JavaScript give null. A target task is looked up by its
    // core task's name plus its target name, and any other task by its name with no target.
    PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
    if (psiFile instanceof JSFile) {
      GruntfilePsiStructure psiStructure = GruntfilePsiStructure.get((JSFile)psiFile);
      String taskName = task.getName();
      String targetName = null;
      if (task instanceof GruntTargetTask) {
        GruntTargetTask targetTask = (GruntTargetTask)task;
        taskName = targetTask.getCoreTask().getName();
        targetName = targetTask.getTargetName();
      }
      return psiStructure.getPsiElementToNavigateTo(taskName, targetName);
    }
    return null;
  }
}
