/*
 * Builds the Swing form that edits an npm run configuration and moves values between that form and
 * NpmRunSettings. The constructor creates each field through static factory methods and lays them
 * out with FormBuilder. It wires the scripts field to read its package.json path from the
 * package.json field, and to be enabled only while the command combo selects RUN_SCRIPT.
 * resetEditorFrom copies settings into the fields, and getCurrentSettings reads them back into a
 * new NpmRunSettings through its builder, which applyEditorTo stores on the configuration. The
 * scripts field and arguments editor factories are public and static, so they can be used without
 * an editor instance.
 */
package com.intellij.lang.javascript.buildTools.npm.rc;

import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton;
import com.intellij.execution.util.ProgramParametersConfigurator;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField;
import com.intellij.javascript.nodejs.npm.NpmUtil;
import com.intellij.javascript.nodejs.util.NodePackageField;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.buildTools.base.ComponentWithEmptyBrowseButton;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskFetchException;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.lang.javascript.buildTools.npm.NpmScriptsService;
import com.intellij.lang.javascript.buildTools.npm.NpmScriptsStructure;
import com.intellij.lang.javascript.buildTools.npm.beforeRun.NpmBeforeRunTaskDialog;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.options.ex.SingleConfigurableEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.PopupMenuListenerAdapter;
import com.intellij.ui.RawCommandLineEditor;
import com.intellij.ui.SimpleListCellRenderer;
import com.intellij.ui.TextFieldWithHistory;
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton;
import com.intellij.util.execution.ParametersListUtil;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.SwingHelper;
import com.intellij.webcore.ui.PathShortener;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.event.PopupMenuEvent;

import org.jetbrains.annotations.NotNull;

public class NpmRunConfigurationEditor extends SettingsEditor<NpmRunConfiguration> {
  private static final Logger LOG = Logger.getInstance(NpmRunConfigurationEditor.class);
  private final TextFieldWithHistoryWithBrowseButton myPackageJsonField;
  private final ComboBox myCommandField;
  private final TextFieldWithHistory myScriptsField;
  private final RawCommandLineEditor myArgumentsEditor;
  private final NodeJsInterpreterField myNodeInterpreterField;
  private final RawCommandLineEditor myNodeOptionsEditor;
  private final NodePackageField myPackageManagerPackageField;
  private final EnvironmentVariablesTextFieldWithBrowseButton myEnvVarsComponent;
  private final JPanel myPanel;

  public NpmRunConfigurationEditor(@NotNull Project project) {
    myPackageJsonField = createPackageJsonField(project);
    // The field may show a shortened path, so getCurrentSettings reads it back through
    // PathShortener.getAbsolutePath on the same text editor to get the full path.
    PathShortener.enablePathShortening(myPackageJsonField.getChildComponent().getTextEditor(), null);
    myCommandField = createCommandField();
    // Both the package.json field (the source of the path) and the command combo (which controls
    // enabling) must already exist when the scripts field is created.
    myScriptsField = createScriptsField(project, myPackageJsonField, myCommandField);
    myArgumentsEditor = createArgumentsEditor();
    myNodeInterpreterField = new NodeJsInterpreterField(project, false);
    myNodeOptionsEditor = new RawCommandLineEditor();
    myPackageManagerPackageField = NpmUtil.createPackageManagerPackageField(myNodeInterpreterField, false);
    myEnvVarsComponent = new EnvironmentVariablesTextFieldWithBrowseButton();

    // The rows run top to bottom in this order, and a separator with an 8-pixel top inset splits
    // the script rows from the Node interpreter, options, package manager and environment rows.
    FormBuilder builder =
      FormBuilder.createFormBuilder()
        .setAlignLabelOnRight(false)
        .setHorizontalGap(10)
        .setVerticalGap(4)
        .addLabeledComponent(JSBundle.message("npm.rc.packageJson.label"), myPackageJsonField)
        .addLabeledComponent(JSBundle.message("npm.rc.command.label"), ComponentWithEmptyBrowseButton.wrap(myCommandField))
        .addLabeledComponent(JSBundle.message("npm.rc.scripts.label"), ComponentWithEmptyBrowseButton.wrap(myScriptsField))
        .addLabeledComponent(JSBundle.message("npm.rc.scriptsArguments.label"), myArgumentsEditor).addComponent(new JSeparator(), 8)
        .addLabeledComponent(JSBundle.message("npm.rc.nodeInterpreter.label"), myNodeInterpreterField, 8)
        .addLabeledComponent(JSBundle.message("npm.rc.nodeOptions.label"), myNodeOptionsEditor)
        .addLabeledComponent("Package &manager:", myPackageManagerPackageField)
        .addLabeledComponent(JSBundle.message("npm.rc.environmentVariables.label"), myEnvVarsComponent);
    myPanel = builder.getPanel();
  }

  @NotNull
  private static TextFieldWithHistoryWithBrowseButton createPackageJsonField(@NotNull Project project) {
    FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFileDescriptor();
    TextFieldWithHistoryWithBrowseButton field =
      SwingHelper.createTextFieldWithHistoryWithBrowseButton(project,
                                                             JSBundle.message("npm.rc.packageJson.browseDialogTitle"),
                                                             descriptor,
                                                             () -> {
                                                               // The history supplier offers every package.json
                                                               // that NpmScriptsService detects in the project,
                                                               // converted to system-dependent paths and sorted
                                                               // alphabetically.
                                                               Collection<VirtualFile> packageJsonFiles =
                                                                 NpmScriptsService.getInstance().detectAllBuildfiles(project);
                                                               return packageJsonFiles.stream()
                                                                 .map(packageJson -> FileUtil.toSystemDependentName(packageJson.getPath()))
                                                                 .sorted()
                                                                 .collect(Collectors.toList());
                                                             });
    return field;
  }

  @NotNull
  private static ComboBox<NpmCommand> createCommandField() {
    // The model holds every NpmCommand constant, and the renderer shows each one by its CLI option
    // text instead of the enum name, with empty text for a null item.
    ComboBox<NpmCommand> comboBox = new ComboBox<>(NpmCommand.values());
    comboBox.setRenderer(SimpleListCellRenderer.create("", NpmCommand::getCliOption));
    return comboBox;
  }

  @NotNull
  private static TextFieldWithHistory createScriptsField(@NotNull Project project,
                                                         @NotNull TextFieldWithHistoryWithBrowseButton packageJsonField,
                                                         @NotNull ComboBox commandField) {
    TextFieldWithHistory scriptsField = createRunScriptsField(project, () -> PathShortener.getAbsolutePath(
      packageJsonField.getChildComponent().getTextEditor())
    );

    // The enabled state changes only when a selection event fires, so the scripts field keeps its
    // default state until the command selection first changes.
    commandField.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        scriptsField.setEnabled(commandField.getSelectedItem() == NpmCommand.RUN_SCRIPT);
      }
    });

    return scriptsField;
  }

  @NotNull
  public static TextFieldWithHistory createRunScriptsField(@NotNull Project project,
                                                           @NotNull Supplier<String> packageJsonPath) {
    TextFieldWithHistory field = new TextFieldWithHistory();
    field.setMinimumAndPreferredWidth(0);
    field.setHistorySize(-1);
    // Script names are not loaded up front; the popup listener below fills the history each time
    // the dropdown opens.
    JsbtUtil.enableExpandingWithLazyHistoryLoading(field);

    // This remembers the package.json whose scripts were last loaded and is shared across popup
    // openings, so reopening the dropdown for the same file skips a refetch.
    Ref<VirtualFile> lastPackageJsonRef = Ref.create();
    field.addPopupMenuListener(new PopupMenuListenerAdapter() {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        // The path is read from the supplier each time the popup opens, so it always follows the
        // current package.json text.
        VirtualFile packageJson = LocalFileSystem.getInstance().findFileByPath(packageJsonPath.get());
        // For a missing, invalid or directory path, the list is cleared and the remembered file is
        // forgotten, so a later valid file is always fetched again.
        if (packageJson == null || !packageJson.isValid() || packageJson.isDirectory()) {
          SwingHelper.setHistory(field, Collections.emptyList(), false);
          lastPackageJsonRef.set(null);
          return;
        }
        // Same file as last time: the existing list is kept, which means edits to that
        // package.json are not reloaded until the path changes.
        if (packageJson.equals(lastPackageJsonRef.get())) return;
        // The file is recorded before fetching, so a failed fetch still counts as loaded and is
        // not retried for the same file.
        lastPackageJsonRef.set(packageJson);

        try {
          NpmScriptsStructure structure = NpmScriptsService.getInstance().fetchBuildfileStructure(project, packageJson);
          // Script names pass through JsbtUtil.encodeNames before they become history entries.
          SwingHelper.setHistory(field, JsbtUtil.encodeNames(structure.getTaskNames()), false);
        }
        catch (JsbtTaskFetchException ex) {
          // A fetch failure is logged as a warning and shows an empty list instead of propagating
          // into the UI.
          LOG.warn(ex);
          SwingHelper.setHistory(field, Collections.emptyList(), false);
        }
      }
    });

    return field;
  }

  @NotNull
  public static RawCommandLineEditor createArgumentsEditor() {
    RawCommandLineEditor editor = new RawCommandLineEditor();
    // Macro support lets the arguments text contain IDE macros.
    ProgramParametersConfigurator.addMacroSupport(editor.getEditorField());
    return editor;
  }

  @Override
  protected void resetEditorFrom(@NotNull NpmRunConfiguration configuration) {
    // Delegates to the public overload so callers that hold only NpmRunSettings can fill the form
    // the same way.
    resetEditorFrom(configuration.getRunSettings());
  }

  public void resetEditorFrom(@NotNull NpmRunSettings runSettings) {
    // Settings store a system-independent path, and the field shows the system-dependent form; the
    // value is also added to the field's history.
    myPackageJsonField.setTextAndAddToHistory(FileUtil.toSystemDependentName(runSettings.getPackageJsonSystemIndependentPath()));
    myCommandField.setSelectedItem(runSettings.getCommand());
    // Script names are joined into one command-line string, which getCurrentSettings parses back;
    // for example, ["build", "test"] becomes "build test".
    myScriptsField.setTextAndAddToHistory(ParametersListUtil.join(runSettings.getScriptNames()));
    myArgumentsEditor.setText(runSettings.getArguments());
    myNodeInterpreterField.setInterpreterRef(runSettings.getInterpreterRef());
    myNodeOptionsEditor.setText(runSettings.getNodeOptions());
    myPackageManagerPackageField.setSelectedRef(runSettings.getPackageManagerPackageRef());
    myEnvVarsComponent.setData(runSettings.getEnvData());

    // findInstance locates the dialog hosting the panel; only inside a SingleConfigurableEditor or
    // NpmBeforeRunTaskDialog are the field widths recomputed and the dialog resized to fit the
    // package.json path.
    DialogWrapper wrapper = DialogWrapper.findInstance(myPanel);
    if (wrapper instanceof SingleConfigurableEditor || wrapper instanceof NpmBeforeRunTaskDialog) {
      myNodeInterpreterField.setPreferredWidthToFitText();
      myPackageManagerPackageField.setPreferredWidthToFitText();
      SwingHelper.resizeDialogToFitTextFor(myPackageJsonField);
    }
  }

  @Override
  protected void applyEditorTo(@NotNull NpmRunConfiguration configuration) throws ConfigurationException {
    configuration.setRunSettings(getCurrentSettings());
  }

  @NotNull
  public NpmRunSettings getCurrentSettings() {
    NpmRunSettings.Builder builder = NpmRunSettings.builder();
    builder.setPackageJsonPath(PathShortener.getAbsolutePath(myPackageJsonField.getChildComponent().getTextEditor()));
    NpmCommand command = (NpmCommand)myCommandField.getSelectedItem();
    // A null selection is logged as an error and falls back to INSTALL, so the built settings
    // always carry a command.
    if (command == null) {
      LOG.error("null command");
      command = NpmCommand.INSTALL;
    }
    builder.setCommand(command);
    // notNullize turns null text into an empty string, and parse splits the text with quotes
    // removed; for example, "build test" becomes ["build", "test"].
    builder.setScriptNames(ParametersListUtil.parse(StringUtil.notNullize(myScriptsField.getText()), false));
    builder.setArguments(myArgumentsEditor.getText());
    builder.setInterpreterRef(myNodeInterpreterField.getInterpreterRef());
    builder.setNodeOptions(myNodeOptionsEditor.getText());
    builder.setPackageManagerPackageRef(myPackageManagerPackageField.getSelectedRef());
    builder.setEnvData(myEnvVarsComponent.getData());
    return builder.build();
  }

  /**
   * Returns the single panel built in the constructor, so every call yields the same instance.
   */
  @NotNull
  @Override
  public JComponent createEditor() {
    return myPanel;
  }
}
