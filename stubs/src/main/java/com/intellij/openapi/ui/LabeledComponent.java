// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.ui;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Places a label at a border position around a component in a BorderLayout panel, using the
 * character after the first '&' as mnemonic; setAnchor does nothing here, while the IDE's class
 * aligns the label with the anchor.
 */
public class LabeledComponent<Comp extends JComponent> extends JPanel {
  private final JLabel myLabel = new JLabel();
  private Comp myComponent;
  private String myLabelConstraints = BorderLayout.NORTH;

  public LabeledComponent() {
    super(new BorderLayout());
    add(myLabel, myLabelConstraints);
  }

  @NotNull
  public static <Comp extends JComponent> LabeledComponent<Comp> create(@NotNull Comp component, @NotNull String text) {
    return create(component, text, BorderLayout.NORTH);
  }

  @NotNull
  public static <Comp extends JComponent> LabeledComponent<Comp> create(@NotNull Comp component,
                                                                        @NotNull String text,
                                                                        @NotNull String labelConstraint) {
    LabeledComponent<Comp> labeledComponent = new LabeledComponent<>();
    labeledComponent.setComponent(component);
    labeledComponent.setText(text);
    labeledComponent.setLabelLocation(labelConstraint);
    return labeledComponent;
  }

  public void setText(@NotNull String textWithMnemonic) {
    int index = textWithMnemonic.indexOf('&');
    if (index >= 0 && index + 1 < textWithMnemonic.length()) {
      myLabel.setText(textWithMnemonic.substring(0, index) + textWithMnemonic.substring(index + 1));
      myLabel.setDisplayedMnemonic(textWithMnemonic.charAt(index + 1));
    }
    else {
      myLabel.setText(textWithMnemonic);
    }
  }

  public void setComponent(@NotNull Comp component) {
    if (myComponent != null) {
      remove(myComponent);
    }
    myComponent = component;
    add(component, BorderLayout.CENTER);
    myLabel.setLabelFor(component);
  }

  public Comp getComponent() {
    return myComponent;
  }

  @NotNull
  public JLabel getLabel() {
    return myLabel;
  }

  public void setLabelLocation(@NotNull String borderConstrains) {
    myLabelConstraints = borderConstrains;
    remove(myLabel);
    add(myLabel, borderConstrains);
  }

  public void setAnchor(@Nullable JComponent anchor) {
  }
}
