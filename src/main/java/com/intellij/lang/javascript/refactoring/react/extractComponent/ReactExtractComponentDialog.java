/*
 * Collects the new component's name and its kind (function or class). The constructor groups the
 * two kind buttons, preselects the kind the handler remembered, and calls init(), which builds the
 * panel from the fields. doValidate runs the validator on the trimmed name and attaches any error
 * to the name field. On OK the chosen kind is written back to the handler before the dialog
 * closes. Callers then read getSelectedName and getSelectedType.
 */
package com.intellij.lang.javascript.refactoring.react.extractComponent;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.InputValidatorEx;
import com.intellij.openapi.ui.ValidationInfo;

import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks for the name of the component to extract and whether it is a function or a class
 * component. The name is checked by the given validator.
 */
public class ReactExtractComponentDialog extends DialogWrapper {
  private final InputValidatorEx myValidator;
  private final JTextField myNameField;
  /**
   * The button labels come from the kinds' descriptions, so each button reads the same as its enum
   * constant's text.
   */
  private final JRadioButton myFunctionButton = new JRadioButton(ReactExtractComponentHandler.ComponentType.Function.description);
  private final JRadioButton myClassButton = new JRadioButton(ReactExtractComponentHandler.ComponentType.Class.description);

  public ReactExtractComponentDialog(@NotNull Project project, @NotNull InputValidatorEx validator, @NotNull String defaultName) {
    super(project, true);
    myValidator = validator;
    myNameField = new JTextField(defaultName);
    ButtonGroup group = new ButtonGroup();
    group.add(myFunctionButton);
    group.add(myClassButton);
    // the kind chosen last time is offered again
    boolean lastWasClass = ReactExtractComponentHandler.getLastComponentType() == ReactExtractComponentHandler.ComponentType.Class;
    // Any remembered kind other than Class, including none, selects Function, so exactly one
    // button starts out on.
    myClassButton.setSelected(lastWasClass);
    myFunctionButton.setSelected(!lastWasClass);
    setTitle("Extract Component");
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    // Zero rows with two columns lets the rows grow as needed while each label stays beside its
    // control, with 5-pixel gaps between cells.
    JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
    panel.add(new JLabel("Name:"));
    panel.add(myNameField);
    panel.add(new JLabel("Component type:"));
    // The two kind buttons share one cell of the outer grid and sit side by side.
    JPanel types = new JPanel(new GridLayout(1, 2));
    types.add(myFunctionButton);
    types.add(myClassButton);
    panel.add(types);
    return panel;
  }

  @Override
  public JComponent getPreferredFocusedComponent() {
    return myNameField;
  }

  @Nullable
  @Override
  protected ValidationInfo doValidate() {
    // The validator sees the trimmed text, so " Foo " is checked as "Foo"; null error text means
    // the name is accepted.
    String error = myValidator.getErrorText(getSelectedName());
    return error != null ? new ValidationInfo(error, myNameField) : null;
  }

  @Override
  protected void doOKAction() {
    // Saved before super closes the dialog, so a cancelled dialog leaves the remembered kind
    // unchanged.
    ReactExtractComponentHandler.setLastComponentType(getSelectedType());
    super.doOKAction();
  }

  @NotNull
  public String getSelectedName() {
    return myNameField.getText().trim();
  }

  @NotNull
  public ReactExtractComponentHandler.ComponentType getSelectedType() {
    // Anything other than a selected class button counts as Function.
    return myClassButton.isSelected() ? ReactExtractComponentHandler.ComponentType.Class : ReactExtractComponentHandler.ComponentType.Function;
  }
}
