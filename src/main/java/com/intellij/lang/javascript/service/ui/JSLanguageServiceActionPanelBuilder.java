/*
 * Builds the side toolbar panel shared by the language service console and error tree views. It
 * wraps the optional close and clear callbacks as toolbar actions, sorts them and the caller's
 * actions into a left group and a right group, and turns each group into its own vertical toolbar.
 */
package com.intellij.lang.javascript.service.ui;

import com.intellij.icons.AllIcons;
import com.intellij.ide.actions.CloseTabToolbarAction;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.DumbAwareAction;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLanguageServiceActionPanelBuilder {
  public static JPanel createToolPanel(@NotNull String helpId,
                                       @Nullable Runnable closeToolbar,
                                       @Nullable Runnable cleanPanelAction,
                                       @Nullable AnAction[] rightPanelActions,
                                       @Nullable AnAction[] leftPanelActions) {
    // Stays null when no close callback is given, so no close button is added.
    AnAction closeMessageViewAction = null;
    if(closeToolbar != null) {
      closeMessageViewAction = new CloseTabToolbarAction() {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
          closeToolbar.run();
        }
      };
    }
    DefaultActionGroup leftUpdateableActionGroup = new DefaultActionGroup();
    DefaultActionGroup rightUpdateableActionGroup = new DefaultActionGroup();
    if(rightPanelActions != null) {
      for(AnAction a : rightPanelActions) {
        rightUpdateableActionGroup.add(a);
      }
    }
    // Clear All goes after the caller's right-group actions, so it is always the last button in
    // that group.
    if(cleanPanelAction != null) {
      rightUpdateableActionGroup.add(new DumbAwareAction("Clear All", null, AllIcons.Actions.GC) {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
          cleanPanelAction.run();
        }
      });
    }
    if(leftPanelActions != null) {
      for(AnAction a : leftPanelActions) {
        leftUpdateableActionGroup.add(a);
      }
    }

    // Added after the caller's left actions, so the close button ends up last in the left toolbar.
    if (closeMessageViewAction != null) {
      leftUpdateableActionGroup.add(closeMessageViewAction);
    }
    JPanel toolPanel = new JPanel(new BorderLayout());
    ActionManager actionManager = ActionManager.getInstance();
    // The false argument makes both toolbars vertical, and both share the same place string.
    ActionToolbar leftToolbar = actionManager.createActionToolbar("CompilerMessagesToolbar", leftUpdateableActionGroup, false);
    ActionToolbar rightToolbar = actionManager.createActionToolbar("CompilerMessagesToolbar", rightUpdateableActionGroup, false);
    // The left toolbar keeps its preferred width on the west side, and the right toolbar takes the
    // remaining space in the center.
    toolPanel.add(leftToolbar.getComponent(), BorderLayout.WEST);
    toolPanel.add(rightToolbar.getComponent(), BorderLayout.CENTER);

    return toolPanel;
  }

}
