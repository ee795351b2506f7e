/*
 * An error tree view with a left toolbar built by JSLanguageServiceActionPanelBuilder. When the
 * tree offers an expander, expand-all and collapse-all are added to the right group. The clear
 * button runs the caller's cleanup, empties the error structure and redraws the tree, and the
 * close button calls the panel's own close.
 */
package com.intellij.lang.javascript.service.ui;

import com.intellij.ide.CommonActionsManager;
import com.intellij.ide.TreeExpander;
import com.intellij.ide.errorTreeView.NewErrorTreeViewPanel;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.util.ArrayUtil;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLanguageServiceErrorTreeViewPanel extends NewErrorTreeViewPanel {

  public JSLanguageServiceErrorTreeViewPanel(Project project,@NotNull String helpId, @Nullable Runnable cleanAction, @Nullable AnAction[] leftPanelActions, @Nullable AnAction[] rightPanelActions) {
    super(project, helpId, false, false);
    // The expander comes from the panel's data context and may be null, and in that case no expand
    // or collapse buttons are added.
    TreeExpander treeExpander = (TreeExpander)getData(PlatformDataKeys.TREE_EXPANDER.getName());
    if (treeExpander != null) {
      CommonActionsManager actionsManager = CommonActionsManager.getInstance();
      final AnAction[] defaultTreeActions = {
        actionsManager.createExpandAllAction(treeExpander, this),
        actionsManager.createCollapseAllAction(treeExpander, this)
      };
      // The caller's actions come first and expand and collapse follow; for example, two caller
      // actions give four buttons in the right group, ahead of Clear All.
      rightPanelActions = rightPanelActions == null ? defaultTreeActions : ArrayUtil.mergeArrays(rightPanelActions, defaultTreeActions);
    }
    Runnable cleanRunnable = () -> {
      if (cleanAction != null) cleanAction.run();
      // updateTree is needed because clearing the structure alone does not redraw the tree.
      getErrorViewStructure().clear();
      updateTree();
    };
    JPanel toolPanel =
      JSLanguageServiceActionPanelBuilder.createToolPanel(helpId, this::close, cleanRunnable, rightPanelActions, leftPanelActions);
    add(toolPanel, BorderLayout.WEST);
    // This text shows while the tree has no messages, including right after a clear.
    myTree.getEmptyText().setText(getDefaultNoErrorsText());
  }

  @NotNull
  public static String getDefaultNoErrorsText() {
    return JSBundle.message("javascript.language.service.default.empty.text");
  }
}
