/*
 * A dialog that edits the template gulp run configuration settings used to list gulpfile tasks.
 * The constructor builds a four-row form and fills it from the template settings and from the gulp
 * package found for the context gulpfile. It calls init() last. doValidate checks the interpreter
 * first and then the package. doOKAction stores the package and writes the edited fields back
 * through a builder seeded from the current template.
 */
package com.intellij.lang.javascript.buildTools.gulp;

import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton;
import com.intellij.javascript.nodejs.interpreter.NodeInterpreterUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField;
import com.intellij.javascript.nodejs.util.NodePackageField;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpRunConfiguration;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpRunSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.RawCommandLineEditor;
import com.intellij.util.ui.FormBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The settings the tasks of gulpfiles are listed with: the Node.js interpreter and its options, the gulp package
 * and the environment. They are the settings of the template of gulp run configurations.
 */
public class GulpTasksFetchSettingsDialog extends DialogWrapper {
  private final Project myProject;
  private final NodeJsInterpreterField myNodeInterpreterField;
  private final RawCommandLineEditor myNodeOptionsEditor;
  private final NodePackageField myGulpPackageField;
  private final EnvironmentVariablesTextFieldWithBrowseButton myEnvVarsComponent;
  private final JPanel myPanel;

  public GulpTasksFetchSettingsDialog(@NotNull Project project, @Nullable VirtualFile contextGulpfile) {
    // The boolean passed to DialogWrapper is canBeParent, set to false here.
    super(project, false);
    myProject = project;
    setTitle("Gulp Settings");

    myNodeInterpreterField = new NodeJsInterpreterField(project, false);
    myNodeOptionsEditor = new RawCommandLineEditor();
    // The package field is tied to the interpreter field and gets the context gulpfile, which may
    // be null, through a supplier.
    myGulpPackageField = new NodePackageField(myNodeInterpreterField, GulpUtil.GULP, () -> contextGulpfile);
    myEnvVarsComponent = new EnvironmentVariablesTextFieldWithBrowseButton();

    // The empty panel at the end fills the leftover vertical space, which keeps the four labeled
    // rows at the top.
    myPanel = FormBuilder.createFormBuilder()
      .setAlignLabelOnRight(false)
      .setHorizontalGap(10)
      .setVerticalGap(4)
      .addLabeledComponent("Node interpreter:", myNodeInterpreterField)
      .addLabeledComponent("Node options:", myNodeOptionsEditor)
      .addLabeledComponent("Gulp package:", myGulpPackageField)
      .addLabeledComponent("Environment:", myEnvVarsComponent)
      .addComponentFillVertically(new JPanel(), 0)
      .getPanel();

    GulpRunSettings templateRunSettings = GulpRunConfiguration.getTemplateRunSettings(project);
    myNodeInterpreterField.setInterpreterRef(templateRunSettings.getInterpreterRef());
    // The interpreter the template refers to is resolved once here, only to pick the initial gulp
    // package for the context gulpfile.
    NodeJsInterpreter interpreter = templateRunSettings.getInterpreterRef().resolve(project);
    myGulpPackageField.setSelected(GulpUtil.getGulpPackage(project, interpreter, contextGulpfile));
    myNodeOptionsEditor.setText(templateRunSettings.getNodeOptions());
    myEnvVarsComponent.setData(templateRunSettings.getEnvData());

    myNodeInterpreterField.setPreferredWidthToFitText();
    myGulpPackageField.setPreferredWidthToFitText();
    // init() must come after every field is built and filled, because DialogWrapper builds its
    // content from createCenterPanel during init.
    init();
  }

  @Override
  protected boolean postponeValidation() {
    // Returning false lets validation start at once, without waiting for the user to act first.
    return false;
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    return myPanel;
  }

  @Nullable
  @Override
  public JComponent getPreferredFocusedComponent() {
    return myNodeInterpreterField;
  }

  @Nullable
  @Override
  protected ValidationInfo doValidate() {
    // An interpreter error is reported first, against the interpreter field. The package check
    // runs only when the interpreter is valid, and its error message names the first of
    // GulpUtil.GULP's package names.
    String interpreterError = NodeInterpreterUtil.validateAndGetErrorMessage(myNodeInterpreterField.getInterpreter());
    if (interpreterError != null) {
      return new ValidationInfo(interpreterError, myNodeInterpreterField);
    }
    String gulpPackageError = myGulpPackageField.getSelected().getErrorMessage(GulpUtil.GULP.getPackageNames().get(0));
    if (gulpPackageError != null) {
      return new ValidationInfo(gulpPackageError, myGulpPackageField.getEditorComponent());
    }
    return null;
  }

  @Override
  protected void doOKAction() {
    // The gulp package is stored for the project first. The builder starts from the current
    // template, so settings this dialog does not show keep their values.
    GulpUtil.setGulpPackage(myProject, myGulpPackageField.getSelected());
    GulpRunSettings.Builder builder = GulpRunSettings.builder(GulpRunConfiguration.getTemplateRunSettings(myProject));
    builder.setInterpreterRef(myNodeInterpreterField.getInterpreterRef());
    builder.setNodeOptions(myNodeOptionsEditor.getText());
    builder.setEnvData(myEnvVarsComponent.getData());
    GulpRunConfiguration.setTemplateRunSettings(myProject, builder.build());
    super.doOKAction();
  }
}
