/*
 * Swing settings editor for a Jest run configuration. The constructor creates every field and one
 * radio button per JestScopeKind, then lays them out in a single form. resetEditorFrom copies a
 * configuration's settings into the fields; applyEditorTo builds a fresh JestRunSettings from the
 * fields through getCurrentSettings and stores it. Clicking a scope button calls
 * updateScopeFields, which enables the test file field for the file, suite and test scopes and the
 * names field only for suite and test. Test names are shown joined by dots through EscapeUtils and
 * split back with the same separator.
 */
package com.intellij.javascript.jest;

import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton;
import com.intellij.javascript.jest.scope.JestScopeKind;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField;
import com.intellij.javascript.nodejs.util.NodePackageField;
import com.intellij.javascript.testFramework.util.EscapeUtils;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.RawCommandLineEditor;
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.SwingHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The editor of a Jest run configuration: the config file, the Node.js interpreter and options, the package that
 * runs Jest, the working directory, the Jest options, the environment, and what to run (all tests, a test file, a
 * suite or a test of it; the names of a suite or test are separated by dots).
 */
public class JestRunConfigurationEditor extends SettingsEditor<JestRunConfiguration> {
  private final TextFieldWithHistoryWithBrowseButton myConfigFileField;
  private final NodeJsInterpreterField myNodeInterpreterField;
  private final RawCommandLineEditor myNodeOptionsEditor;
  private final NodePackageField myJestPackageField;
  private final TextFieldWithBrowseButton myWorkingDirField;
  private final RawCommandLineEditor myJestOptionsEditor;
  private final EnvironmentVariablesTextFieldWithBrowseButton myEnvVarsComponent;
  /**
   * Filled in the constructor with a button for every enum constant; since all buttons share one
   * ButtonGroup, at most one is selected.
   */
  private final Map<JestScopeKind, JRadioButton> myScopeButtons = new EnumMap<>(JestScopeKind.class);
  private final TextFieldWithBrowseButton myTestFileField;
  private final JTextField myTestNamesField;
  private final JPanel myPanel;

  public JestRunConfigurationEditor(@NotNull Project project) {
    // The supplier fills the field's history with the config files that listConfigFiles finds in
    // the project.
    myConfigFileField = SwingHelper.createTextFieldWithHistoryWithBrowseButton(
      project, "Select Jest Configuration File", FileChooserDescriptorFactory.createSingleLocalFileDescriptor(),
      () -> listConfigFiles(project));
    myNodeInterpreterField = new NodeJsInterpreterField(project, false);
    myNodeOptionsEditor = new RawCommandLineEditor();
    // The package field gets its context file from getContextFile, which reads the other fields as
    // they currently stand.
    myJestPackageField = new NodePackageField(myNodeInterpreterField, JestUtil.PKG_DESCRIPTOR, this::getContextFile);
    myWorkingDirField = new TextFieldWithBrowseButton();
    myWorkingDirField.addBrowseFolderListener("Select Working Directory", null, project,
                                              FileChooserDescriptorFactory.createSingleFolderDescriptor());
    myJestOptionsEditor = new RawCommandLineEditor();
    myEnvVarsComponent = new EnvironmentVariablesTextFieldWithBrowseButton();
    myTestFileField = new TextFieldWithBrowseButton();
    myTestFileField.addBrowseFolderListener("Select Test File", null, project,
                                            FileChooserDescriptorFactory.createSingleLocalFileDescriptor());
    myTestNamesField = new JTextField();

    ButtonGroup group = new ButtonGroup();
    List<JComponent> buttons = new ArrayList<>();
    // Buttons are created in enum declaration order; every click re-evaluates which scope fields
    // are enabled.
    for (JestScopeKind kind : JestScopeKind.values()) {
      JRadioButton button = new JRadioButton(kind.getName());
      button.addActionListener(e -> updateScopeFields());
      group.add(button);
      myScopeButtons.put(kind, button);
      buttons.add(button);
    }

    myPanel = FormBuilder.createFormBuilder()
      .setAlignLabelOnRight(false)
      .setHorizontalGap(10)
      .setVerticalGap(4)
      .addLabeledComponent("&Configuration file:", myConfigFileField)
      .addComponent(new JSeparator(), 8)
      .addLabeledComponent("&Node interpreter:", myNodeInterpreterField, 8)
      .addLabeledComponent("Node &options:", myNodeOptionsEditor)
      .addLabeledComponent("&Jest package:", myJestPackageField)
      .addLabeledComponent("&Working directory:", myWorkingDirField)
      .addLabeledComponent("Jest o&ptions:", myJestOptionsEditor)
      .addLabeledComponent("&Environment variables:", myEnvVarsComponent)
      .addComponent(new JSeparator(), 8)
      .addLabeledComponent("Tests:", SwingHelper.newHorizontalPanel(0.5f, buttons.toArray(new JComponent[0])), 8)
      .addLabeledComponent("&Test file:", myTestFileField)
      .addLabeledComponent("Test &names:", myTestNamesField)
      .getPanel();
  }

  @NotNull
  private static List<String> listConfigFiles(@NotNull Project project) {
    List<String> paths = new ArrayList<>();
    for (VirtualFile file : JestUtil.listPossibleConfigFilesInProject(project)) {
      // Paths are converted to system-dependent form and sorted, so the history list has a stable
      // alphabetical order.
      paths.add(FileUtil.toSystemDependentName(file.getPath()));
    }
    Collections.sort(paths);
    return paths;
  }

  @Nullable
  private VirtualFile getContextFile() {
    // Settings are built without reading the package field, then handed to
    // JestUtil.findContextFile.
    return JestUtil.findContextFile(getCurrentSettings(false));
  }

  private void updateScopeFields() {
    JestScopeKind kind = getSelectedScopeKind();
    // TEST_FILE, SUITE and TEST need a file, while only SUITE and TEST need names; ALL disables
    // both fields.
    boolean withFile = kind == JestScopeKind.TEST_FILE || kind == JestScopeKind.SUITE || kind == JestScopeKind.TEST;
    boolean withNames = kind == JestScopeKind.SUITE || kind == JestScopeKind.TEST;
    myTestFileField.setEnabled(withFile);
    myTestNamesField.setEnabled(withNames);
  }

  @NotNull
  private JestScopeKind getSelectedScopeKind() {
    // Returns the kind of the selected button; when none is selected yet, for example before
    // resetEditorFrom has run, falls back to ALL.
    for (Map.Entry<JestScopeKind, JRadioButton> entry : myScopeButtons.entrySet()) {
      if (entry.getValue().isSelected()) {
        return entry.getKey();
      }
    }
    return JestScopeKind.ALL;
  }

  @NotNull
  @Override
  protected JComponent createEditor() {
    return myPanel;
  }

  @Override
  protected void resetEditorFrom(@NotNull JestRunConfiguration configuration) {
    JestRunSettings settings = configuration.getRunSettings();
    // Besides setting the text, the path is also recorded in the field's history.
    myConfigFileField.setTextAndAddToHistory(settings.getConfigFileSystemDependentPath());
    myNodeInterpreterField.setInterpreterRef(settings.getInterpreterRef());
    myNodeOptionsEditor.setText(settings.getNodeOptions());
    // The package is taken from the configuration, not from the settings object read above.
    myJestPackageField.setSelected(configuration.getJestPackage());
    myWorkingDirField.setText(settings.getWorkingDirSystemDependentPath());
    myJestOptionsEditor.setText(settings.getJestOptions());
    myEnvVarsComponent.setData(settings.getEnvData());
    // Every kind has a button in the map, so the lookup finds one for any non-null kind.
    JRadioButton button = myScopeButtons.get(settings.getScopeKind());
    if (button != null) {
      button.setSelected(true);
    }
    myTestFileField.setText(settings.getTestFileSystemDependentPath());
    // E.g. names ["math", "adds"] are shown as "math.adds".
    myTestNamesField.setText(EscapeUtils.join(settings.getTestNames(), '.'));
    // Needed here because setSelected does not fire the buttons' action listeners, so the enabled
    // state would otherwise stay stale.
    updateScopeFields();
  }

  @Override
  protected void applyEditorTo(@NotNull JestRunConfiguration configuration) {
    // The package is included here, unlike the settings built for getContextFile.
    configuration.setRunSettings(getCurrentSettings(true));
  }

  @NotNull
  private JestRunSettings getCurrentSettings(boolean withPackage) {
    // Path fields and the names field are trimmed, while both option editors keep their text as
    // typed. A blank names field gives an empty list without calling split.
    String testNames = myTestNamesField.getText().trim();
    JestRunSettings.Builder builder = JestRunSettings.builder()
      .setConfigFilePath(myConfigFileField.getText().trim())
      .setInterpreterRef(myNodeInterpreterField.getInterpreterRef())
      .setNodeOptions(myNodeOptionsEditor.getText())
      .setWorkingDir(myWorkingDirField.getText().trim())
      .setJestOptions(myJestOptionsEditor.getText())
      .setEnvData(myEnvVarsComponent.getData())
      .setScopeKind(getSelectedScopeKind())
      .setTestFilePath(myTestFileField.getText().trim())
      .setTestNames(StringUtil.isEmpty(testNames) ? Collections.emptyList() : EscapeUtils.split(testNames, '.'));
    // When false, the builder's package stays null.
    if (withPackage) {
      builder.setJestPackage(myJestPackageField.getSelected());
    }
    return builder.build();
  }
}
