/*
 * Removes the build files selected in the task tree view from the project's file manager, bound to
 * the Delete key. Nodes whose user object is not a file structure are ignored.
 */
package com.intellij.lang.javascript.buildTools.base.actions;

import com.intellij.icons.AllIcons;
import com.intellij.lang.javascript.buildTools.base.JsbtFileStructure;
import com.intellij.lang.javascript.buildTools.base.JsbtService;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskTreeView;
import com.intellij.lang.javascript.buildTools.base.JsbtTree;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;

import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.NotNull;

public class JsbtRemoveBuildfileAction extends AnAction implements DumbAware {
  private final JsbtTaskTreeView myTaskTreeView;
  private final JsbtService myService;

  public JsbtRemoveBuildfileAction(@NotNull JsbtService service, @NotNull JsbtTaskTreeView taskTreeView) {
    super("Remove " + service.getBuildfileCommonName());
    myTaskTreeView = taskTreeView;
    myService = service;

    getTemplatePresentation().setIcon(AllIcons.General.Remove);
    // Plain Delete with no modifier keys.
    setShortcutSet(new CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0)));
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    boolean enable = project != null;

    if (enable) {
      List<DefaultMutableTreeNode> nodes = myTaskTreeView.getSelectedNodes();
      // Only a single selection is checked, and that node must hold a file structure; with zero or
      // several selected nodes the action stays enabled whenever a project exists.
      if (nodes.size() == 1) {
        enable = JsbtTree.getUserObject(nodes.get(0), JsbtFileStructure.class) != null;
      }
    }

    Presentation presentation = e.getPresentation();
    // In popup menus a disabled action is also hidden, while in a toolbar it stays visible but
    // greyed out.
    if (ActionPlaces.isPopupPlace(e.getPlace())) {
      presentation.setEnabledAndVisible(enable);
    }
    else {
      presentation.setEnabled(enable);
    }
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    if (project == null) {
      return;
    }

    List<DefaultMutableTreeNode> nodes = myTaskTreeView.getSelectedNodes();
    // Each selected node without a file structure is skipped, so a mixed selection removes only
    // the build files and a selection without any removes nothing.
    for (DefaultMutableTreeNode node : nodes) {
      JsbtFileStructure structure = JsbtTree.getUserObject(node, JsbtFileStructure.class);
      if (structure != null) {
        myService.getFileManager(project).removeBuildfile(structure.getBuildfile());
      }
    }
  }
}
