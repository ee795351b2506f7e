/*
 * A toolbar combo box that shows the selected build-tool service's name and lists every registered
 * service, sorted by name ignoring case. Picking an entry calls onValueChanged, which stores the
 * service and refreshes the text; subclasses override it to react further. The last button created
 * is kept, so that invoking the action, for example by shortcut, clicks it and opens the list.
 */
package com.intellij.lang.javascript.buildTools.base.actions;

import com.intellij.lang.javascript.buildTools.base.JsbtService;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.ex.ComboBoxAction;
import com.intellij.openapi.project.DumbAware;
import com.intellij.util.ui.JBUI;

import java.awt.FlowLayout;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class JsbtServiceComboBoxAction extends ComboBoxAction implements DumbAware {

  private JsbtService mySelectedService;
  /**
   * Null until createComboBoxButton has run; after that it holds the most recently created button.
   */
  private ComboBoxButton myButton;

  public JsbtServiceComboBoxAction(@NotNull JsbtService service) {
    mySelectedService = service;
  }

  @Override
  protected ComboBoxButton createComboBoxButton(Presentation presentation) {
    ComboBoxButton button = super.createComboBoxButton(presentation);
    myButton = button;
    return button;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    // Without a created button, the base class behaviour handles the event.
    if (myButton != null) {
      myButton.doClick();
    } else {
      super.actionPerformed(e);
    }
  }

  @NotNull
  @Override
  public JComponent createCustomComponent(@NotNull Presentation presentation, @NotNull String place) {
    ComboBoxButton button = createComboBoxButton(presentation);
    button.setOpaque(false);
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    panel.add(button);
    panel.setBorder(JBUI.Borders.emptyRight(4));
    panel.setOpaque(false);
    return panel;
  }

  @NotNull
  @Override
  protected DefaultActionGroup createPopupActionGroup(final JComponent button) {
    JsbtService[] services = JsbtService.EP_NAME.getExtensions();
    // The ordering ignores case, so for example "npm", "Gulp" and "grunt" are listed as grunt,
    // Gulp, npm.
    Arrays.sort(services, (service1, service2) -> service1.getName().compareToIgnoreCase(service2.getName()));
    DefaultActionGroup group = new DefaultActionGroup();
    for (JsbtService service : services) {
      group.add(new JsbtServiceVariantAction(service));
    }
    return group;
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    super.update(e);
    // The text always shows the stored service, whatever the base update set.
    e.getPresentation().setText(mySelectedService.getName());
  }

  protected void onValueChanged(@NotNull JsbtService service, @NotNull AnActionEvent e) {
    mySelectedService = service;
    // Runs update with the given event, so the presentation text takes the new service's name.
    update(e);
  }

  private class JsbtServiceVariantAction extends AnAction implements DumbAware {
    private final JsbtService myService;

    JsbtServiceVariantAction(@NotNull JsbtService service) {
      super(service.getName(), null, service.getIcon());
      myService = service;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      onValueChanged(myService, e);
    }
  }
}
