/*
 * Edits a GjsLintState through two text fields with browse buttons, laid out as a labeled form:
 * one for the gjslint executable and one for the flag file. getState builds a new state from the
 * current field texts, and setState writes a state's paths back into the fields, so a state can be
 * shown, edited and read out again.
 */
package com.intellij.lang.javascript.linter.gjslint;

import com.intellij.lang.javascript.linter.JSLinterBaseView;
import com.intellij.lang.javascript.linter.JSLinterUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.util.ui.FormBuilder;
import org.jetbrains.annotations.NotNull;

import java.awt.Component;

/**
 * The settings of gjslint: the path to its executable and the path to a file of its flags.
 */
public class GjsLintView extends JSLinterBaseView<GjsLintState> {
  private final TextFieldWithBrowseButton myLinterExeField;
  private final TextFieldWithBrowseButton myConfigFileField;

  public GjsLintView(@NotNull Project project, boolean fullModeDialog) {
    super(fullModeDialog);
    myLinterExeField = JSLinterUtil.createTextFieldWithBrowseButton(project, "Select gjslint Executable");
    myConfigFileField = JSLinterUtil.createTextFieldWithBrowseButton(project, "Select gjslint Flag File");
  }

  @NotNull
  @Override
  protected Component createCenterComponent() {
    return FormBuilder.createFormBuilder()
      .addLabeledComponent("Path to gjslint:", myLinterExeField)
      .addLabeledComponent("Flag file:", myConfigFileField)
      .getPanel();
  }

  @NotNull
  @Override
  protected GjsLintState getState() {
    // Trims both texts, so surrounding whitespace never reaches the stored paths. A blank field
    // gives an empty path, not null.
    return new GjsLintState(myLinterExeField.getText().trim(), myConfigFileField.getText().trim());
  }

  @Override
  protected void setState(@NotNull GjsLintState state) {
    myLinterExeField.setText(state.getLinterExePath());
    myConfigFileField.setText(state.getConfigFilePath());
  }
}
