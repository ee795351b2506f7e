/*
 * A modal dialog that gathers the settings of an introduce refactoring and serves as those
 * settings, since every getter reads its widgets. The constructor fills an editable name list with
 * trimmed candidate names, falling back to getDefaultName, pre-fills the type with the inferred
 * type text and shows the replace-all box only for several occurrences. createCenterPanel lays the
 * fields out in a grid and adds a subclass panel below. doValidate checks the name as an
 * identifier before the dialog can be confirmed, and the getters are meant to be read once it has
 * been closed with OK.
 */
package com.intellij.lang.javascript.refactoring.introduce;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.refactoring.JSNamesValidation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The dialog of the introduce refactorings: the name (with the suggested ones to pick from), the
 * type where the dialect declares types, and whether every occurrence is replaced. Subclasses add
 * their own options below. The dialog is the settings it shows.
 */
public abstract class JSBaseIntroduceDialog extends DialogWrapper implements BaseIntroduceSettings {
  protected final Project myProject;
  protected final JSExpression[] myOccurrences;
  protected final JSExpression myMainOccurrence;
  /**
   * Context for name validation; when null the main occurrence is used instead.
   */
  protected final PsiElement myScope;

  private final JComboBox<String> myNameField = new JComboBox<>();
  private final JTextField myTypeField = new JTextField();
  private final JCheckBox myReplaceAllCheckBox = new JCheckBox();

  protected JSBaseIntroduceDialog(@NotNull Project project,
                                  JSExpression @NotNull [] occurrences,
                                  @NotNull JSExpression mainOccurrence,
                                  @Nullable PsiElement scope,
                                  @NotNull String title) {
    super(project, true);
    myProject = project;
    myOccurrences = occurrences;
    myMainOccurrence = mainOccurrence;
    myScope = scope;
    setTitle(title);

    // Editable so the user can type a name not in the suggestions.
    myNameField.setEditable(true);
    for (String name : new BasicIntroducedEntityInfoProvider(mainOccurrence, occurrences, scope).suggestCandidateNames()) {
      myNameField.addItem(name.trim());
    }
    if (myNameField.getItemCount() == 0) myNameField.addItem(getDefaultName());

    JSType type = JSResolveUtil.getExpressionJSType(mainOccurrence);
    // Left empty when no type is inferred; getVariableType then gives null.
    if (type != null) myTypeField.setText(type.getTypeText(JSType.TypeTextFormat.CODE));

    myReplaceAllCheckBox.setText("Replace all occurrences (" + occurrences.length + ")");
    myReplaceAllCheckBox.setMnemonic('a');
    // With 3 occurrences the box reads "(3)" and starts checked; with one it is hidden and
    // unchecked.
    myReplaceAllCheckBox.setSelected(occurrences.length > 1);
    myReplaceAllCheckBox.setVisible(occurrences.length > 1);
  }

  /**
   * The name used when nothing can be suggested.
   */
  @NotNull
  protected String getDefaultName() {
    return "newVar";
  }

  /**
   * Whether the dialog asks for a type: in ActionScript, where declarations carry one.
   */
  protected boolean isTypeEditable() {
    return DialectDetector.isActionScript(myMainOccurrence);
  }

  /**
   * The options of the particular refactoring, shown under the common ones; null for none.
   */
  @Nullable
  protected JComponent createOptionsPanel() {
    return null;
  }

  @Override
  protected JComponent createCenterPanel() {
    JPanel fields = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(2, 2, 2, 2);
    // Rows: name at 0, type at 1 when asked for, then the check box on the next row across both
    // columns.
    c.anchor = GridBagConstraints.WEST;

    c.gridx = 0;
    c.gridy = 0;
    fields.add(new JLabel("Name:"), c);
    c.gridx = 1;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    fields.add(myNameField, c);

    if (isTypeEditable()) {
      c.gridx = 0;
      c.gridy++;
      c.weightx = 0;
      c.fill = GridBagConstraints.NONE;
      fields.add(new JLabel("Type:"), c);
      c.gridx = 1;
      c.weightx = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      fields.add(myTypeField, c);
    }

    c.gridx = 0;
    // Row 1 or 2, depending on whether the type row was added.
    c.gridy++;
    c.gridwidth = 2;
    fields.add(myReplaceAllCheckBox, c);

    JPanel panel = new JPanel(new BorderLayout());
    panel.add(fields, BorderLayout.NORTH);
    JComponent options = createOptionsPanel();
    // Common fields stay at the top, and the subclass options take the remaining space.
    if (options != null) panel.add(options, BorderLayout.CENTER);
    return panel;
  }

  @Override
  public JComponent getPreferredFocusedComponent() {
    return myNameField;
  }

  @Nullable
  @Override
  protected ValidationInfo doValidate() {
    String name = getVariableName();
    // Invalid names such as empty text block the OK button with a message at the name field.
    if (!JSNamesValidation.isIdentifier(name, myScope != null ? myScope : myMainOccurrence)) {
      return new ValidationInfo("'" + name + "' is not a valid name", myNameField);
    }
    return null;
  }

  @Override
  public boolean isReplaceAllOccurrences() {
    // A single occurrence never counts as replace-all, whatever the check box says.
    return myOccurrences.length > 1 && myReplaceAllCheckBox.isSelected();
  }

  @Override
  public String getVariableName() {
    // Reads the editor's text, so a name typed but not yet committed to the list is used.
    Object item = myNameField.isEditable() && myNameField.getEditor() != null
                  ? myNameField.getEditor().getItem() : myNameField.getSelectedItem();
    return item != null ? item.toString().trim() : "";
  }

  @Nullable
  @Override
  public String getVariableType() {
    if (!isTypeEditable()) return null;
    String type = myTypeField.getText().trim();
    // Blank input counts as no type.
    return StringUtil.isEmpty(type) ? null : type;
  }
}
