// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class CommonActionsManager {
  private static final CommonActionsManager ourInstance = new CommonActionsManager();

  @NotNull
  public static CommonActionsManager getInstance() {
    return ourInstance;
  }

  /**
   * The component argument is ignored here, so no shortcut is bound to it, unlike the host, which
   * registers the expand-all shortcut on that component.
   */
  @NotNull
  public AnAction createExpandAllAction(@NotNull TreeExpander expander, @NotNull JComponent component) {
    return new AnAction("Expand All", null, AllIcons.Actions.Expandall) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        if (expander.canExpand()) {
          expander.expandAll();
        }
      }

      @Override
      public void update(@NotNull AnActionEvent e) {
        e.getPresentation().setEnabled(expander.canExpand());
      }
    };
  }

  @NotNull
  public AnAction createCollapseAllAction(@NotNull TreeExpander expander, @NotNull JComponent component) {
    return new AnAction("Collapse All", null, AllIcons.Actions.Collapseall) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        if (expander.canCollapse()) {
          expander.collapseAll();
        }
      }

      @Override
      public void update(@NotNull AnActionEvent e) {
        e.getPresentation().setEnabled(expander.canCollapse());
      }
    };
  }
}
