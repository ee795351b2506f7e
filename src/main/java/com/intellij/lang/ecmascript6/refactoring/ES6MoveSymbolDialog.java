package com.intellij.lang.ecmascript6.refactoring;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.intellij.util.ArrayUtil;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

/**
 * The dialog of moving symbols from one module to another: the source module, the path of the
 * target file (chosen among the file types the symbols may move to) and whether to open the moved
 * symbols. Subclasses fill the center panel with what is moved.
 */
public abstract class ES6MoveSymbolDialog extends RefactoringDialog {
  protected final JPanel myCenterPanel = new JPanel(new BorderLayout());
  protected final JTextField myFromField;
  protected final TextFieldWithBrowseButton myModuleField;
  private final JCheckBox myOpenInEditorCheckBox = new JCheckBox("Open in editor", true);

  protected ES6MoveSymbolDialog(@NotNull Project project,
                                @NotNull String fromPath,
                                @NotNull String toPath,
                                @NotNull PsiElement sourceModuleOrFile) {
    super(project, true);
    myFromField = new JTextField(fromPath);
    // The source module is only shown; the target path is the field the user edits.
    myFromField.setEditable(false);
    myModuleField = new TextFieldWithBrowseButton();
    myModuleField.setText(toPath);
    // This is called from the constructor, before the fields of a subclass are set, so an
    // implementation must not depend on them. The array is captured by the chooser filter below.
    FileType[] fileTypes = getSupportedFileTypes(sourceModuleOrFile);
    FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
      .withFileFilter(file -> file.isDirectory() || ArrayUtil.contains(file.getFileType(), fileTypes));
    myModuleField.addBrowseFolderListener("Choose Destination File", null, project, descriptor);
  }

  /**
   * The types of the files the symbols may be moved to.
   */
  protected abstract FileType[] getSupportedFileTypes(@NotNull PsiElement sourceModuleOrFile);

  public boolean isOpenInEditor() {
    return myOpenInEditorCheckBox.isSelected();
  }

  /**
   * Closes the dialog once the subclass has run the refactoring.
   */
  @Override
  protected void doAction() {
    closeOKAction();
  }

  @Override
  protected JComponent createNorthPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.insets = new Insets(2, 2, 2, 2);
    constraints.anchor = GridBagConstraints.WEST;
    constraints.gridy = 0;
    panel.add(new JLabel("From:"), constraints);
    // The label keeps its width while the field beside it stretches to fill the row.
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.weightx = 1;
    panel.add(myFromField, constraints);
    constraints.gridy = 1;
    // Fill and weight are reset so the "To:" label does not stretch like the field before it.
    constraints.fill = GridBagConstraints.NONE;
    constraints.weightx = 0;
    panel.add(new JLabel("To:"), constraints);
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.weightx = 1;
    panel.add(myModuleField, constraints);
    return panel;
  }

  @Override
  protected JComponent createCenterPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(myCenterPanel, BorderLayout.CENTER);
    // The check box sits below whatever a subclass puts into myCenterPanel.
    panel.add(myOpenInEditorCheckBox, BorderLayout.SOUTH);
    return panel;
  }
}
