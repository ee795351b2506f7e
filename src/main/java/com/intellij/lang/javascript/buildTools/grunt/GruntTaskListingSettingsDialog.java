/*
 * Lets the user edit the Node interpreter, Node options, grunt-cli package and environment
 * variables stored in the project's Grunt run configuration template. The fields are filled from
 * the template run settings and from the grunt package found for the given Gruntfile. Validation
 * runs as the user types; on OK the package is saved and the template is replaced by a copy
 * carrying the edited values.
 */
package com.intellij.lang.javascript.buildTools.grunt;

import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton;
import com.intellij.javascript.nodejs.interpreter.NodeInterpreterUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField;
import com.intellij.javascript.nodejs.util.NodePackageField;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntNonSharedSettings;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntRunConfiguration;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntRunConfigurationEditor;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntRunSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.RawCommandLineEditor;
import com.intellij.ui.scale.JBUIScale;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.SwingHelper;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GruntTaskListingSettingsDialog extends DialogWrapper {

  private final NodeJsInterpreterField myNodeInterpreterField;
  private final RawCommandLineEditor myNodeOptionsEditor;
  private final NodePackageField myGruntCliPackageField;
  private final EnvironmentVariablesTextFieldWithBrowseButton myEnvVarsComponent;
  private final JPanel myPanel;
  private final Project myProject;

  protected GruntTaskListingSettingsDialog(@NotNull Project project, @Nullable VirtualFile contextGruntfile) {
    super(project, false);
    myProject = project;
    setTitle("Grunt Settings");

    myNodeInterpreterField = new NodeJsInterpreterField(project, false);
    myNodeOptionsEditor = GruntRunConfigurationEditor.createNodeOptionsEditor();
    // The package field is tied to the interpreter field and gets the context Gruntfile, possibly
    // null, through the supplier.
    myGruntCliPackageField = new NodePackageField(myNodeInterpreterField, GruntUtil.GRUNT, () -> contextGruntfile);
    myEnvVarsComponent = new EnvironmentVariablesTextFieldWithBrowseButton();


    FormBuilder formBuilder = FormBuilder.createFormBuilder()
      .setAlignLabelOnRight(false)
      .setHorizontalGap(10)
      .setVerticalGap(4)
      .addLabeledComponent(JSBundle.message("grunt.rc.nodeInterpreter.label"), myNodeInterpreterField)
      .addLabeledComponent(JSBundle.message("grunt.rc.nodeOptions.label"), myNodeOptionsEditor)
      .addLabeledComponent(JSBundle.message("grunt.rc.gruntCliPackage.label"), myGruntCliPackageField)
      .addLabeledComponent(JSBundle.message("grunt.rc.environmentVariables.label"), myEnvVarsComponent)
      .addComponentFillVertically(new JPanel(), 0);

    myPanel = formBuilder.getPanel();


    GruntRunSettings templateRunSettings = GruntRunConfiguration.getTemplateRunSettings(project);
    myNodeInterpreterField.setInterpreterRef(templateRunSettings.getInterpreterRef());

    // The interpreter comes from the template reference, not from the field, so the initial
    // package lookup matches the stored settings.
    NodeJsInterpreter interpreter = templateRunSettings.getInterpreterRef().resolve(project);
    GruntNonSharedSettings settings = GruntUtil.getGruntPackage(project, interpreter, contextGruntfile);
    myGruntCliPackageField.setSelected(settings.getGruntCliPackage());

    myNodeOptionsEditor.setText(templateRunSettings.getNodeOptions());
    myEnvVarsComponent.setData(templateRunSettings.getEnvData());

    // Sizing happens after the fields are filled because widths are fitted to their text, and
    // before init(), which builds the dialog from createCenterPanel.
    configurePreferredWidth();

    init();
  }

  /**
   * Fits both fields to their text and, if the wider one is under 300 scaled pixels, sets the
   * interpreter field to 300; e.g. widths 180 and 220 give 220, which is under 300, so the
   * interpreter field becomes 300 wide at the current UI scale.
   */
  private void configurePreferredWidth() {
    myNodeInterpreterField.setPreferredWidthToFitText();
    myGruntCliPackageField.setPreferredWidthToFitText();
    int prefWidth = Math.max(myNodeInterpreterField.getPreferredSize().width, myGruntCliPackageField.getPreferredSize().width);
    int minWidth = JBUIScale.scale(300);
    if (prefWidth < minWidth) {
      SwingHelper.setPreferredWidth(myNodeInterpreterField, minWidth);
    }
  }

  @Override
  protected boolean postponeValidation() {
    // Returning false starts validation right away instead of waiting for the first press of OK.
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
    // The interpreter is checked first, so when both fields are invalid only the interpreter
    // message shows, anchored to its field.
    String interpreterError = NodeInterpreterUtil.validateAndGetErrorMessage(myNodeInterpreterField.getInterpreter());
    if (interpreterError != null) {
      return new ValidationInfo(interpreterError, myNodeInterpreterField);
    }

    // The first package name of the grunt descriptor is the name used in the package error
    // message.
    String gruntCliPackageError = myGruntCliPackageField.getSelected().getErrorMessage(GruntUtil.GRUNT.getPackageNames().get(0));
    if (gruntCliPackageError != null) {
      return new ValidationInfo(gruntCliPackageError, myGruntCliPackageField.getEditorComponent());
    }

    // Returning null reports the input as valid.
    return null;
  }

  @Override
  protected void doOKAction() {
    // apply() writes the settings before the superclass closes the dialog with the OK exit code.
    apply();
    super.doOKAction();
  }

  private void apply() {
    GruntUtil.setGruntPackage(myProject, myGruntCliPackageField.getSelected());

    // The template is read again instead of reusing the constructor's copy, and the builder starts
    // from it so settings this dialog doesn't show keep their current values.
    GruntRunSettings templateRunSettings = GruntRunConfiguration.getTemplateRunSettings(myProject);
    GruntRunSettings.Builder builder = GruntRunSettings.builder(templateRunSettings);

    builder.setInterpreterRef(myNodeInterpreterField.getInterpreterRef());
    builder.setNodeOptions(myNodeOptionsEditor.getText());
    builder.setEnvData(myEnvVarsComponent.getData());

    // The whole template is replaced by the built settings.
    GruntRunConfiguration.setTemplateRunSettings(myProject, builder.build());
  }
}
