// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Presentation;

import javax.swing.JButton;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public abstract class ComboBoxAction extends AnAction {
  private boolean mySmallVariant = true;

  protected ComboBoxAction() {
  }

  /**
   * Does nothing here, whereas the IDE's class opens a popup of the actions from
   * createPopupActionGroup.
   */
  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
  }

  public void setSmallVariant(boolean smallVariant) {
    mySmallVariant = smallVariant;
  }

  @NotNull
  public JComponent createCustomComponent(@NotNull Presentation presentation, @NotNull String place) {
    return createComboBoxButton(presentation);
  }

  protected ComboBoxButton createComboBoxButton(Presentation presentation) {
    return new ComboBoxButton(presentation);
  }

  @NotNull
  protected abstract DefaultActionGroup createPopupActionGroup(JComponent button);

  protected class ComboBoxButton extends JButton {
    public ComboBoxButton(@NotNull Presentation presentation) {
      // A plain JButton, so clicking it opens no popup.
      super(presentation.getText(), presentation.getIcon());
    }
  }
}
