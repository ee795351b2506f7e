// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.changeSignature;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiCodeFragment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.ui.MethodSignatureComponent;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.intellij.refactoring.ui.VisibilityPanelBase;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.table.TableView;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.Consumer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The change signature dialog: name, return type, visibility and the table of parameters, with a
 * preview of the new signature.
 */
public abstract class ChangeSignatureDialogBase<ParamInfo extends ParameterInfo,
                                                Method extends PsiElement,
                                                Visibility,
                                                Descriptor extends MethodDescriptor<ParamInfo, Visibility>,
                                                ParameterTableModelItem extends ParameterTableModelItemBase<ParamInfo>,
                                                ParameterTableModel extends ParameterTableModelBase<ParamInfo, ParameterTableModelItem>>
  extends RefactoringDialog {
  protected final Descriptor myMethod;
  protected final PsiElement myDefaultValueContext;
  protected final ParameterTableModel myParametersTableModel;
  protected TableView<ParameterTableModelItem> myParametersTable;
  protected JTextField myNameField;
  @Nullable protected PsiCodeFragment myReturnTypeCodeFragment;
  protected EditorTextField myReturnTypeField;
  protected VisibilityPanelBase<Visibility> myVisibilityPanel;
  protected MethodSignatureComponent mySignatureArea;
  protected JButton myPropagateParamChangesButton;
  protected Set<Method> myMethodsToPropagateParameters;

  public ChangeSignatureDialogBase(@NotNull Project project, @NotNull Descriptor method, boolean allowDelegation, PsiElement defaultValueContext) {
    super(project, true);
    myMethod = method;
    myDefaultValueContext = defaultValueContext;
    myParametersTableModel = createParametersInfoModel(method);
    myParametersTableModel.setParameterInfos(method.getParameters());
  }

  @NotNull
  protected abstract LanguageFileType getFileType();

  @NotNull
  protected abstract ParameterTableModel createParametersInfoModel(@NotNull Descriptor method);

  @NotNull
  protected abstract BaseRefactoringProcessor createRefactoringProcessor();

  @Nullable
  protected abstract PsiCodeFragment createReturnTypeCodeFragment();

  @Nullable
  protected abstract CallerChooserBase<Method> createCallerChooser(String title, Tree treeToReuse, Consumer<Set<Method>> callback);

  /**
   * The error that keeps the refactoring from running, or null when the data is fine.
   */
  @Nullable
  protected abstract String validateAndCommitData();

  @Nullable
  protected abstract VisibilityPanelBase<Visibility> createVisibilityControl();

  @NotNull
  protected abstract String calculateSignature();

  public boolean placeReturnTypeBeforeName() {
    return true;
  }

  protected void customizeParametersTable(TableView<ParameterTableModelItem> table) {
  }

  @NotNull
  protected EditorTextField createReturnTypeTextField(@NotNull Document document) {
    return new EditorTextField(document, myProject, getFileType());
  }

  @NotNull
  protected MethodSignatureComponent createSignaturePreviewComponent() {
    return new MethodSignatureComponent(calculateSignature(), myProject, getFileType());
  }

  @Override
  protected JComponent createCenterPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    JPanel top = new JPanel(new GridLayout(0, 2));
    myNameField = new JTextField(myMethod.getName());
    top.add(new JLabel("Name:"));
    top.add(myNameField);
    // The return type row always comes after the name here, whatever placeReturnTypeBeforeName
    // returns, while the IDE's dialog uses that method to order the fields.
    myReturnTypeCodeFragment = createReturnTypeCodeFragment();
    if (myReturnTypeCodeFragment != null) {
      Document document = PsiDocumentManager.getInstance(myProject).getDocument(myReturnTypeCodeFragment);
      if (document != null) {
        myReturnTypeField = createReturnTypeTextField(document);
        top.add(new JLabel("Return type:"));
        top.add(myReturnTypeField);
      }
    }
    myVisibilityPanel = createVisibilityControl();
    if (myVisibilityPanel != null) {
      myVisibilityPanel.setVisibility(myMethod.getVisibility());
      top.add(new JLabel("Visibility:"));
      top.add(myVisibilityPanel);
    }
    panel.add(top, BorderLayout.NORTH);
    myParametersTable = new TableView<>(myParametersTableModel);
    customizeParametersTable(myParametersTable);
    panel.add(new JScrollPane(myParametersTable), BorderLayout.CENTER);
    myPropagateParamChangesButton = new JButton("Propagate Parameters");
    // The propagate button stays hidden and is never tied to createCallerChooser here, while the
    // IDE shows it when parameter changes can be propagated.
    myPropagateParamChangesButton.setVisible(false);
    // The preview is computed once when the panel is built and is not updated as fields change,
    // unlike the IDE's dialog, which refreshes it on each edit.
    mySignatureArea = createSignaturePreviewComponent();
    JPanel bottom = new JPanel(new BorderLayout());
    bottom.add(myPropagateParamChangesButton, BorderLayout.NORTH);
    bottom.add(mySignatureArea, BorderLayout.CENTER);
    panel.add(bottom, BorderLayout.SOUTH);
    return panel;
  }

  @NotNull
  protected List<ParamInfo> getParameters() {
    List<ParamInfo> result = new ArrayList<>();
    for (ParameterTableModelItem item : myParametersTableModel.getItems()) {
      result.add(item.parameter);
    }
    return result;
  }

  protected String getMethodName() {
    return myNameField != null ? myNameField.getText().trim() : myMethod.getName();
  }

  protected Visibility getVisibility() {
    return myVisibilityPanel != null ? myVisibilityPanel.getVisibility() : myMethod.getVisibility();
  }

  @Override
  protected void doAction() {
    String message = validateAndCommitData();
    // A validation error simply ends the action here with no message, while the IDE shows the
    // error to the user and keeps the dialog open.
    if (message != null) return;
    invokeRefactoring(createRefactoringProcessor());
  }
}
