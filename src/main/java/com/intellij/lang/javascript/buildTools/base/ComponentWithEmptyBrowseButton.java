package com.intellij.lang.javascript.buildTools.base;

import com.intellij.openapi.ui.ComponentWithBrowseButton;
import org.jetbrains.annotations.NotNull;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * A component with a browse button that is not shown but takes its place, so that the component lines up with the
 * fields with browse buttons of a form.
 */
public class ComponentWithEmptyBrowseButton<T extends JComponent> extends ComponentWithBrowseButton<T> {

  private ComponentWithEmptyBrowseButton(@NotNull T component) {
    // No listener is given, so the button has no action.
    super(component, null);
    JButton button = getButton();
    // The button keeps its place in the layout so the component keeps the width of a browse field.
    // It is disabled, unfocusable and paints nothing, so it cannot be seen, tabbed to or clicked.
    button.setEnabled(false);
    button.setFocusable(false);
    button.setIcon(null);
    button.setText("");
    button.setBorderPainted(false);
    button.setContentAreaFilled(false);
    button.setOpaque(false);
  }

  @NotNull
  public static <T extends JComponent> ComponentWithEmptyBrowseButton<T> wrap(@NotNull T component) {
    return new ComponentWithEmptyBrowseButton<>(component);
  }
}
