// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.Border;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Puts a list or table in a scroll pane; the add/remove/edit buttons are kept but no toolbar is drawn.
 */
public final class ToolbarDecorator {
  private final JComponent myComponent;
  private AnActionButtonRunnable myAddAction;
  private AnActionButtonRunnable myRemoveAction;
  private AnActionButtonRunnable myEditAction;
  private AnActionButtonUpdater myRemoveActionUpdater;
  private AnActionButtonUpdater myEditActionUpdater;
  private Border myPanelBorder;

  private ToolbarDecorator(@NotNull JComponent component) {
    myComponent = component;
  }

  @NotNull
  public static ToolbarDecorator createDecorator(@NotNull JList<?> list) {
    return new ToolbarDecorator(list);
  }

  @NotNull
  public static ToolbarDecorator createDecorator(@NotNull JTable table) {
    return new ToolbarDecorator(table);
  }

  @NotNull
  public ToolbarDecorator setAddAction(@Nullable AnActionButtonRunnable action) {
    myAddAction = action;
    return this;
  }

  @NotNull
  public ToolbarDecorator setRemoveAction(@Nullable AnActionButtonRunnable action) {
    myRemoveAction = action;
    return this;
  }

  @NotNull
  public ToolbarDecorator setEditAction(@Nullable AnActionButtonRunnable action) {
    myEditAction = action;
    return this;
  }

  @NotNull
  public ToolbarDecorator setRemoveActionUpdater(@Nullable AnActionButtonUpdater updater) {
    myRemoveActionUpdater = updater;
    return this;
  }

  @NotNull
  public ToolbarDecorator setEditActionUpdater(@Nullable AnActionButtonUpdater updater) {
    myEditActionUpdater = updater;
    return this;
  }

  @NotNull
  public ToolbarDecorator disableUpDownActions() {
    return this;
  }

  @NotNull
  public ToolbarDecorator setPanelBorder(@Nullable Border border) {
    myPanelBorder = border;
    return this;
  }

  /**
   * Only wraps the component in a scroll pane: the stored add, remove and edit actions and
   * updaters are never shown or called here, whereas the IntelliJ Platform builds a toolbar of
   * buttons for them.
   */
  @NotNull
  public JPanel createPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(new JScrollPane(myComponent), BorderLayout.CENTER);
    if (myPanelBorder != null) {
      panel.setBorder(myPanelBorder);
    }
    return panel;
  }
}
