// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.util;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dialog choosing class members. It is never shown: its exit code stays "cancelled" and nothing is selected.
 */
public class MemberChooser<T> extends DialogWrapper {
  protected JComponent[] myOptionControls;

  private final List<T> myElements;
  private final boolean myAllowEmptySelection;
  private final List<T> mySelectedElements = new ArrayList<>();
  private boolean myShowClasses = true;
  private boolean myCopyJavadocVisible = true;

  /**
   * allowMultiSelection is ignored in this stub; the platform dialog lets one row or several be
   * chosen according to it.
   */
  public MemberChooser(T @NotNull [] elements, boolean allowEmptySelection, boolean allowMultiSelection, @NotNull Project project) {
    super(project, true);
    myElements = Arrays.asList(elements);
    myAllowEmptySelection = allowEmptySelection;
  }

  @Override
  protected void init() {
    fillToolbarActions(new DefaultActionGroup());
    super.init();
  }

  protected void fillToolbarActions(DefaultActionGroup group) {
    group.add(getShowContainersAction());
  }

  protected ShowContainersAction getShowContainersAction() {
    return new ShowContainersAction();
  }

  public void setShowClasses(boolean showClasses) {
    myShowClasses = showClasses;
  }

  /**
   * Only the flag is stored, since this stub has no copy-Javadoc checkbox; in the platform dialog
   * it shows or hides that checkbox.
   */
  public void setCopyJavadocVisible(boolean state) {
    myCopyJavadocVisible = state;
  }

  @Nullable
  public List<T> getSelectedElements() {
    return isOK() ? mySelectedElements : null;
  }

  @Override
  protected JComponent createCenterPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(new JScrollPane(new JList<>(myElements.toArray())), BorderLayout.CENTER);
    if (myOptionControls != null) {
      JPanel options = new JPanel();
      for (JComponent control : myOptionControls) {
        options.add(control);
      }
      panel.add(options, BorderLayout.SOUTH);
    }
    return panel;
  }

  protected class ShowContainersAction extends ToggleAction {
    public ShowContainersAction() {
      super("Show Classes");
    }

    @Override
    public boolean isSelected(@NotNull AnActionEvent e) {
      return myShowClasses;
    }

    @Override
    public void setSelected(@NotNull AnActionEvent e, boolean state) {
      setShowClasses(state);
    }
  }
}
