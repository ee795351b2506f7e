/*
 * Shows the choices for extracting a selection into a function and serves them directly as the
 * extraction settings, so the signature generator and the handler read the live Swing state
 * through the getters. The constructor seeds the name, the visibility, the function-expression
 * flag and one parameter row per used variable, then builds the UI and renders a first preview.
 * Listeners attached when the panel is built run the generator again on each change. Validation
 * checks the function name and each checked parameter name as identifiers in the context.
 */
package com.intellij.lang.javascript.refactoring.extractMethod;

import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.refactoring.JSNamesValidation;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Extract Function dialog: the function's name, its parameters (which of the used variables
 * are passed and under which names), and for class members their visibility and whether they are
 * static; the signature is previewed as the choices change. The dialog is the settings it shows.
 */
public class JSExtractFunctionDialog extends DialogWrapper implements JSExtractFunctionSettings {
  /**
   * Turns the current settings and the context into the preview text; it is called with this
   * dialog as the settings source.
   */
  private final ExtractedFunctionSignatureGenerator mySignatureGenerator;
  private final JSExtractFunctionHandler.ContextInfo myContextInfo;
  private final JSExtractFunctionHandler.IntroductionScope myScope;

  private final JTextField myNameField = new JTextField();
  private final JComboBox<JSAttributeList.AccessType> myVisibilityBox = new JComboBox<>(JSAttributeList.AccessType.values());
  private final JCheckBox myStaticBox = new JCheckBox("Declare static");
  private final JCheckBox myFunctionExpressionBox = new JCheckBox("Declare as function expression");
  /**
   * One row per used variable of the scope, kept in that order; the order gives each parameter its
   * index.
   */
  private final List<ParameterRow> myParameters = new ArrayList<>();
  private final JTextArea mySignaturePreview = new JTextArea(3, 40);

  /**
   * One variable the code uses: whether it becomes a parameter and its name.
   */
  private static final class ParameterRow {
    final JSNamedElement variable;
    final JCheckBox used;
    final JTextField name;
    /**
     * The declared type as code text, or null when the variable is not a type owner or has no
     * type.
     */
    final String type;

    ParameterRow(@NotNull JSNamedElement variable) {
      this.variable = variable;
      // Each variable starts checked as a parameter and named as in the code; a nameless one gets
      // an empty field.
      used = new JCheckBox("", true);
      name = new JTextField(StringUtil.notNullize(variable.getName()));
      JSType jsType = variable instanceof JSTypeOwner ? ((JSTypeOwner)variable).getJSType() : null;
      type = jsType != null ? jsType.getTypeText(JSType.TypeTextFormat.CODE) : null;
    }
  }

  public JSExtractFunctionDialog(@NotNull ExtractedFunctionSignatureGenerator signatureGenerator,
                                 @NotNull JSExtractFunctionHandler.ContextInfo contextInfo,
                                 @NotNull JSExtractFunctionHandler.IntroductionScope scope) {
    super(contextInfo.project, true);
    mySignatureGenerator = signatureGenerator;
    myContextInfo = contextInfo;
    myScope = scope;
    setTitle(JSExtractFunctionHandler.REFACTORING_NAME);

    String[] names = JSExtractFunctionHandler.suggestNames(contextInfo.myCodeFragment);
    // The first suggested name, or the literal fallback when nothing is suggested.
    myNameField.setText(names.length > 0 ? names[0] : "extracted");
    myVisibilityBox.setSelectedItem(JSAttributeList.AccessType.PRIVATE);
    myFunctionExpressionBox.setSelected(scope.forceMakeFunExpr);
    // A forced function expression is shown checked and locked; in a class context the box is
    // locked too, so it keeps the state set here.
    myFunctionExpressionBox.setEnabled(!scope.forceMakeFunExpr && !scope.isClassContext());
    for (JSNamedElement variable : scope.usedVars) {
      myParameters.add(new ParameterRow(variable));
    }
    mySignaturePreview.setEditable(false);
    // init() builds the panel through createCenterPanel, which attaches the listeners; the first
    // preview comes after that, once every field it reads holds its starting value.
    init();
    updateSignature();
  }

  private void updateSignature() {
    mySignaturePreview.setText(mySignatureGenerator.fun(this, myContextInfo));
  }

  @Override
  protected JComponent createCenterPanel() {
    // Two columns: each label sits beside its control, and empty labels fill the second cell so
    // that the next control starts a new row.
    JPanel top = new JPanel(new GridLayout(0, 2, 5, 5));
    top.add(new JLabel("Name:"));
    top.add(myNameField);
    // Visibility and static are shown only for class members in ECMAScript 4 code; elsewhere their
    // getters still answer, with PRIVATE and unchecked by default.
    if (myContextInfo.ecmaL4 && myScope.isClassContext()) {
      top.add(new JLabel("Visibility:"));
      top.add(myVisibilityBox);
      top.add(myStaticBox);
      top.add(new JLabel());
    }
    top.add(myFunctionExpressionBox);
    top.add(new JLabel());

    JPanel parameters = new JPanel();
    parameters.setLayout(new BoxLayout(parameters, BoxLayout.Y_AXIS));
    for (ParameterRow row : myParameters) {
      JPanel line = new JPanel(new BorderLayout());
      line.add(row.used, BorderLayout.WEST);
      line.add(row.name, BorderLayout.CENTER);
      row.used.addActionListener(e -> updateSignature());
      // A text field fires its action on Enter, so typed names reach the preview then, not on each
      // keystroke.
      row.name.addActionListener(e -> updateSignature());
      parameters.add(line);
    }
    myNameField.addActionListener(e -> updateSignature());
    myStaticBox.addActionListener(e -> updateSignature());
    myFunctionExpressionBox.addActionListener(e -> updateSignature());
    myVisibilityBox.addActionListener(e -> updateSignature());

    JPanel panel = new JPanel(new BorderLayout(5, 5));
    panel.add(top, BorderLayout.NORTH);
    panel.add(parameters, BorderLayout.CENTER);
    panel.add(mySignaturePreview, BorderLayout.SOUTH);
    return panel;
  }

  @Override
  public JComponent getPreferredFocusedComponent() {
    return myNameField;
  }

  @Nullable
  @Override
  protected ValidationInfo doValidate() {
    String name = getMethodName();
    PsiElement context = myContextInfo.getContextElement();
    // The first invalid name found is reported and its field focused; names are trimmed, as the
    // getters return them.
    if (!JSNamesValidation.isIdentifier(name, context)) {
      return new ValidationInfo("'" + name + "' is not a valid function name", myNameField);
    }
    for (ParameterRow row : myParameters) {
      // Unchecked rows are skipped, since their names are not used.
      if (row.used.isSelected() && !JSNamesValidation.isIdentifier(row.name.getText().trim(), context)) {
        return new ValidationInfo("'" + row.name.getText().trim() + "' is not a valid parameter name", row.name);
      }
    }
    return null;
  }

  @Override
  public String getMethodName() {
    return myNameField.getText().trim();
  }

  @Override
  public JSAttributeList.AccessType getAccessType() {
    Object selected = myVisibilityBox.getSelectedItem();
    // Falls back to PRIVATE when the selection is empty or not an access type.
    return selected instanceof JSAttributeList.AccessType ? (JSAttributeList.AccessType)selected : JSAttributeList.AccessType.PRIVATE;
  }

  @Nullable
  @Override
  public ParametersInfo getParametersInfo() {
    ParametersInfo info = new ParametersInfo();
    int index = 0;
    // Every row is listed, checked or not, and the index counts all rows: with rows a, b
    // (unchecked) and c the indexes are 0, 1 and 2. A blank name falls back to the variable's own
    // name.
    for (ParameterRow row : myParameters) {
      info.variables.add(row.variable);
      String name = row.name.getText().trim();
      info.variableOptions.put(row.variable, new ParameterInfo(name.isEmpty() ? row.variable.getName() : name,
                                                               row.used.isSelected(), row.type, index++));
    }
    return info;
  }

  @Override
  public boolean makeStatic() {
    return myStaticBox.isSelected();
  }

  @Override
  public boolean makeFunctionExpression() {
    // A forced function expression wins even when the box is unchecked.
    return myFunctionExpressionBox.isSelected() || myScope.forceMakeFunExpr;
  }

  @Override
  public JSExtractFunctionHandler.IntroductionScope getIntroductionScope() {
    return myScope;
  }
}
