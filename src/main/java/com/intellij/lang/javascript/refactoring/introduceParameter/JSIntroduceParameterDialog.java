/*
 * Builds the Introduce Parameter dialog's options: an editable value field and the
 * optional-parameter and JSDoc checkboxes. Both checkboxes start from the per-project values the
 * handler stores. Only on OK are the current choices written back. The settings getters read the
 * widgets directly, so they return what is on screen when they are called.
 */
package com.intellij.lang.javascript.refactoring.introduceParameter;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.refactoring.introduce.JSBaseIntroduceDialog;
import com.intellij.openapi.project.Project;

import java.awt.BorderLayout;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Introduce Parameter dialog: the value the callers pass (the expression, editable), whether the
 * parameter is optional with that value as default, and whether a JSDoc tag is written. The two
 * choices are remembered for the next run.
 */
public class JSIntroduceParameterDialog extends JSBaseIntroduceDialog implements JSIntroduceParameterSettings {
  /**
   * Also passed to the base dialog as the scope, and returned unchanged by
   * functionForIntroduceParameter.
   */
  @Nullable private final JSFunction myFunction;
  private final JTextField myInitialValueField;
  private final JCheckBox myOptionalCheckBox = new JCheckBox("Optional parameter");
  private final JCheckBox myJSDocCheckBox = new JCheckBox("Generate JSDoc");

  public JSIntroduceParameterDialog(@NotNull Project project,
                                    JSExpression @NotNull [] occurrences,
                                    @NotNull JSExpression expression,
                                    @NotNull String initialValue,
                                    @Nullable JSFunction function) {
    super(project, occurrences, expression, function, JSBundle.message("javascript.introduce.parameter.title"));
    myFunction = function;
    // Starts with the text the caller passed as the call-site value. The user may replace it.
    myInitialValueField = new JTextField(initialValue);
    // Restores the choices last saved through the handler for this project.
    myOptionalCheckBox.setSelected(JSIntroduceParameterHandler.isGenerateOptional(project));
    myJSDocCheckBox.setSelected(JSIntroduceParameterHandler.isAddJSDoc(project));
    init();
  }

  @NotNull
  @Override
  protected String getDefaultName() {
    return "newParam";
  }

  @Nullable
  @Override
  protected JComponent createOptionsPanel() {
    JPanel valuePanel = new JPanel(new BorderLayout());
    valuePanel.add(new JLabel("Value:"), BorderLayout.WEST);
    valuePanel.add(myInitialValueField, BorderLayout.CENTER);

    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.add(valuePanel);
    panel.add(myOptionalCheckBox);
    panel.add(myJSDocCheckBox);
    return panel;
  }

  @Override
  protected void doOKAction() {
    // The choices are stored only here. Cancelling the dialog leaves the stored values as they
    // were.
    JSIntroduceParameterHandler.setGenerateOptional(myProject, addOptionalParameter());
    JSIntroduceParameterHandler.setAddJSDoc(myProject, addJsDoc());
    super.doOKAction();
  }

  @Override
  public boolean addOptionalParameter() {
    return myOptionalCheckBox.isSelected();
  }

  @Override
  public boolean addJsDoc() {
    return myJSDocCheckBox.isSelected();
  }

  @Override
  public String getInitialValue() {
    // Surrounding whitespace is dropped, so "  0 " gives "0" and a blank field gives an empty
    // string.
    return myInitialValueField.getText().trim();
  }

  @Nullable
  @Override
  public JSFunction functionForIntroduceParameter() {
    return myFunction;
  }
}
