// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds a two-column form: labels on the left, components on the right, one row at a time.
 */
public class FormBuilder {
  private final JPanel myPanel = new JPanel(new GridBagLayout());
  private boolean myAlignLabelOnRight;
  private int myLineCount;
  private int myIndent;
  private int myFormLeftIndent;
  private int myHorizontalGap = 10;
  private int myVerticalGap = 5;

  @NotNull
  public static FormBuilder createFormBuilder() {
    return new FormBuilder();
  }

  @NotNull
  public FormBuilder addLabeledComponent(@Nullable JComponent label, @NotNull JComponent component) {
    return addLabeledComponent(label, component, myVerticalGap, false);
  }

  @NotNull
  public FormBuilder addLabeledComponent(@Nullable JComponent label, @NotNull JComponent component, int topInset) {
    return addLabeledComponent(label, component, topInset, false);
  }

  @NotNull
  public FormBuilder addLabeledComponent(@Nullable JComponent label, @NotNull JComponent component, boolean labelOnTop) {
    return addLabeledComponent(label, component, myVerticalGap, labelOnTop);
  }

  @NotNull
  public FormBuilder addLabeledComponent(@NotNull String labelText, @NotNull JComponent component) {
    return addLabeledComponent(labelText, component, myVerticalGap, false);
  }

  @NotNull
  public FormBuilder addLabeledComponent(@NotNull String labelText, @NotNull JComponent component, int topInset) {
    return addLabeledComponent(labelText, component, topInset, false);
  }

  @NotNull
  public FormBuilder addLabeledComponent(@NotNull String labelText, @NotNull JComponent component, boolean labelOnTop) {
    return addLabeledComponent(labelText, component, myVerticalGap, labelOnTop);
  }

  @NotNull
  public FormBuilder addLabeledComponent(@NotNull String labelText, @NotNull JComponent component, int topInset, boolean labelOnTop) {
    JLabel label = createLabel(labelText);
    label.setLabelFor(component);
    return addLabeledComponent(label, component, topInset, labelOnTop);
  }

  @NotNull
  public FormBuilder addComponent(@NotNull JComponent component) {
    return addLabeledComponent((JLabel)null, component, myVerticalGap, false);
  }

  @NotNull
  public FormBuilder addComponent(@NotNull JComponent component, int topInset) {
    return addLabeledComponent((JLabel)null, component, topInset, false);
  }

  @NotNull
  public FormBuilder addComponentFillVertically(@NotNull JComponent component, int topInset) {
    GridBagConstraints c = constraints(0, topInset);
    c.gridwidth = 2;
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1;
    c.weighty = 1;
    myPanel.add(component, c);
    myLineCount++;
    return this;
  }

  @NotNull
  public FormBuilder addComponentToRightColumn(@NotNull JComponent component) {
    return addComponentToRightColumn(component, myVerticalGap);
  }

  @NotNull
  public FormBuilder addComponentToRightColumn(@NotNull JComponent component, int topInset) {
    return addLabeledComponent(new JLabel(), component, topInset, false);
  }

  @NotNull
  public FormBuilder addSeparator() {
    return addSeparator(myVerticalGap);
  }

  @NotNull
  public FormBuilder addSeparator(int topInset) {
    return addComponent(new JSeparator(), topInset);
  }

  @NotNull
  public FormBuilder addTooltip(@NotNull String text) {
    JLabel label = new JLabel(text);
    label.setEnabled(false);
    return addComponentToRightColumn(label, 1);
  }

  @NotNull
  public FormBuilder addVerticalGap(int height) {
    if (height <= 0) return this;
    return addComponent(new JLabel(), height);
  }

  @NotNull
  public JPanel getPanel() {
    return myPanel;
  }

  @NotNull
  public FormBuilder setAlignLabelOnRight(boolean alignLabelOnRight) {
    myAlignLabelOnRight = alignLabelOnRight;
    return this;
  }

  @NotNull
  public FormBuilder setVerticalGap(int verticalGap) {
    myVerticalGap = verticalGap;
    return this;
  }

  @NotNull
  public FormBuilder setHorizontalGap(int horizontalGap) {
    myHorizontalGap = horizontalGap;
    return this;
  }

  @NotNull
  public FormBuilder setFormLeftIndent(int formLeftIndent) {
    myFormLeftIndent = formLeftIndent;
    return this;
  }

  protected int getFill(JComponent component) {
    return GridBagConstraints.HORIZONTAL;
  }

  @NotNull
  private static JLabel createLabel(@NotNull String labelText) {
    JLabel label = new JLabel();
    int index = labelText.indexOf('&');
    if (index >= 0 && index + 1 < labelText.length()) {
      label.setText(labelText.substring(0, index) + labelText.substring(index + 1));
      label.setDisplayedMnemonic(labelText.charAt(index + 1));
    }
    else {
      label.setText(labelText);
    }
    return label;
  }

  @NotNull
  private FormBuilder addLabeledComponent(@Nullable JComponent label, @NotNull JComponent component, int topInset, boolean labelOnTop) {
    if (label != null) {
      GridBagConstraints c = constraints(0, topInset);
      c.weightx = 0;
      c.anchor = myAlignLabelOnRight ? GridBagConstraints.EAST : GridBagConstraints.WEST;
      if (labelOnTop) {
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.WEST;
      }
      else {
        c.insets.right = myHorizontalGap;
      }
      myPanel.add(label, c);
      if (labelOnTop) {
        myLineCount++;
        topInset = 0;
      }
    }
    GridBagConstraints c = constraints(label != null && !labelOnTop ? 1 : 0, topInset);
    c.gridwidth = label != null && !labelOnTop ? 1 : 2;
    c.weightx = 1;
    c.fill = getFill(component);
    c.anchor = GridBagConstraints.WEST;
    myPanel.add(component, c);
    myLineCount++;
    return this;
  }

  @NotNull
  private GridBagConstraints constraints(int column, int topInset) {
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = column;
    c.gridy = myLineCount;
    c.insets = new Insets(myLineCount > 0 ? topInset : 0, column == 0 ? myIndent + myFormLeftIndent : 0, 0, 0);
    return c;
  }
}
