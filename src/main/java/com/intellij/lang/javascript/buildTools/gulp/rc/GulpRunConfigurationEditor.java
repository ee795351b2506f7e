/*
 * Builds the Swing form for a gulp run configuration and moves values between that form and
 * GulpRunSettings. resetEditorFrom fills every field from stored settings, and getCurrentSettings
 * reads the same fields back into a fresh settings object through a builder, so the two must stay
 * in step field by field. The tasks field fills its dropdown lazily: when its popup opens, it
 * resolves the path typed in the gulpfile field and takes task names from the manager's cached
 * structure or fetches them. It remembers the last gulpfile so the list is loaded once per file.
 * The gulp package field is bound to the Node interpreter field it is built from.
 */
package com.intellij.lang.javascript.buildTools.gulp.rc;

import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageField;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.buildTools.base.ComponentWithEmptyBrowseButton;
import com.intellij.lang.javascript.buildTools.base.JsbtFileStructure;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskFetchException;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.lang.javascript.buildTools.gulp.GulpService;
import com.intellij.lang.javascript.buildTools.gulp.GulpUtil;
import com.intellij.lang.javascript.buildTools.gulp.GulpfileManager;
import com.intellij.lang.javascript.buildTools.gulp.GulpfileStructure;
import com.intellij.lang.javascript.buildTools.gulp.beforeRun.GulpBeforeRunTaskDialog;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.options.ex.SingleConfigurableEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.PopupMenuListenerAdapter;
import com.intellij.ui.RawCommandLineEditor;
import com.intellij.ui.TextFieldWithHistory;
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton;
import com.intellij.util.CatchingConsumer;
import com.intellij.util.execution.ParametersListUtil;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.SwingHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.event.PopupMenuEvent;

import org.jetbrains.annotations.NotNull;

public class GulpRunConfigurationEditor extends SettingsEditor<GulpRunConfiguration> {
  private static final Logger LOG = Logger.getInstance(GulpRunConfigurationEditor.class);

  private final Project myProject;
  private final TextFieldWithHistoryWithBrowseButton myGulpfileTextFieldWithBrowseButton;
  private final TextFieldWithHistory myTasksField;
  private final RawCommandLineEditor myArguments;
  private final NodeJsInterpreterField myNodeInterpreterField;
  private final RawCommandLineEditor myNodeOptionsEditor;
  private final NodePackageField myGulpPackageField;
  private final EnvironmentVariablesTextFieldWithBrowseButton myEnvVarsComponent;
  private final JPanel myPanel;

  /**
   * Field creation order matters: the gulp package field is handed the interpreter field, so the
   * interpreter field must already exist, and the panel is built last from the finished
   * components.
   */
  public GulpRunConfigurationEditor(@NotNull final Project project) {
    myProject = project;
    myGulpfileTextFieldWithBrowseButton = createGulpfileFieldWithBrowseButton(project);
    myTasksField = createTasksField();
    myArguments = new RawCommandLineEditor();
    myNodeInterpreterField = new NodeJsInterpreterField(project, false);
    myNodeOptionsEditor = createNodeOptionsEditor();
    myGulpPackageField = new NodePackageField(myNodeInterpreterField, GulpUtil.GULP, null);
    myEnvVarsComponent = new EnvironmentVariablesTextFieldWithBrowseButton();
    // Rows appear in the order added: gulpfile, tasks and arguments, then a separator and the Node
    // section. The trailing 8 on the separator and interpreter rows is a top inset that spaces the
    // two groups apart.
    myPanel = FormBuilder.createFormBuilder()
      .setAlignLabelOnRight(false)
      .setHorizontalGap(10)
      .setVerticalGap(4)
      .addLabeledComponent(JSBundle.message("gulp.rc.gulpfile.label"), myGulpfileTextFieldWithBrowseButton)
      .addLabeledComponent(JSBundle.message("gulp.rc.tasks.label"), ComponentWithEmptyBrowseButton.wrap(myTasksField))
      .addLabeledComponent(JSBundle.message("gulp.rc.arguments.label"), myArguments)
      .addComponent(new JSeparator(), 8)
      .addLabeledComponent(JSBundle.message("gulp.rc.nodeInterpreter.label"), myNodeInterpreterField, 8)
      .addLabeledComponent(JSBundle.message("gulp.rc.nodeOptions.label"), myNodeOptionsEditor)
      .addLabeledComponent(JSBundle.message("gulp.rc.gulpPackage.label"), myGulpPackageField)
      .addLabeledComponent(JSBundle.message("gulp.rc.environmentVariables.label"), myEnvVarsComponent)
      .getPanel();
  }

  @NotNull
  public static RawCommandLineEditor createNodeOptionsEditor() {
    return new RawCommandLineEditor();
  }

  @NotNull
  private static TextFieldWithHistoryWithBrowseButton createGulpfileFieldWithBrowseButton(@NotNull final Project project) {
    TextFieldWithHistoryWithBrowseButton gulpfileTextFieldWithBrowseButton =
      SwingHelper.createTextFieldWithHistoryWithBrowseButton(
        project,
        JSBundle.message("gulp.rc.gulpfile.browseDialogTitle"),
        FileChooserDescriptorFactory.createSingleLocalFileDescriptor(),
        () -> {
          Collection<VirtualFile> gulpfiles = GulpService.getInstance().detectAllBuildfiles(project);
          List<String> gulpfilePaths = new ArrayList<>();
          for (VirtualFile gulpfile : gulpfiles) {
            gulpfilePaths.add(FileUtil.toSystemDependentName(gulpfile.getPath()));
          }
          // Sorting gives the dropdown an alphabetical order whatever order detection returned the
          // files in.
          Collections.sort(gulpfilePaths);
          return gulpfilePaths;
        }
      );
    return gulpfileTextFieldWithBrowseButton;
  }

  @NotNull
  private TextFieldWithHistory createTasksField() {
    final TextFieldWithHistory field = new TextFieldWithHistory();
    // A zero minimum and preferred width keeps a long task list from widening the whole form.
    field.setMinimumAndPreferredWidth(0);
    field.setHistorySize(-1);
    JsbtUtil.enableExpandingWithLazyHistoryLoading(field);

    // Holds the gulpfile whose tasks the dropdown currently shows. Only this field's popup
    // listener reads or writes it.
    final Ref<VirtualFile> lastGulpfileRef = Ref.create();
    field.addPopupMenuListener(new PopupMenuListenerAdapter() {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        String gulpfilePath = myGulpfileTextFieldWithBrowseButton.getChildComponent().getText();
        final VirtualFile gulpfile = LocalFileSystem.getInstance().findFileByPath(gulpfilePath);
        // If the typed path does not resolve to an existing regular file, the list is cleared and
        // the remembered file is forgotten. A later valid path is then never mistaken for one that
        // is already loaded.
        if (gulpfile == null || !gulpfile.isValid() || gulpfile.isDirectory()) {
          SwingHelper.setHistory(field, Collections.emptyList(), false);
          lastGulpfileRef.set(null);
          return;
        }
        // task list is already loaded for this gulpfile
        if (gulpfile.equals(lastGulpfileRef.get())) {
          return;
        }
        // The file is recorded before any fetch starts, so reopening the popup while a fetch is
        // pending does not start a second one. After a failed fetch the list stays empty until the
        // gulpfile path changes.
        lastGulpfileRef.set(gulpfile);

        GulpfileManager gulpfileManager = GulpfileManager.getInstance(myProject);
        GulpfileStructure structure = gulpfileManager.getCachedStructure(gulpfile);
        if (structure != null) {
          // Task names pass through JsbtUtil.encodeNames before they become dropdown entries, both
          // here and in the fetch callback below.
          SwingHelper.setHistory(field, JsbtUtil.encodeNames(structure.getTaskNames()), false);
        }
        else {
          // Without a cached structure, the manager fetches one. The consumer receives either the
          // structure or a JsbtTaskFetchException, and each case replaces the dropdown contents.
          gulpfileManager.fetchStructure(gulpfile, new CatchingConsumer<JsbtFileStructure, JsbtTaskFetchException>() {
            @Override
            public void consume(JsbtFileStructure structure) {
              SwingHelper.setHistory(field, JsbtUtil.encodeNames(structure.getTaskNames()), false);
            }

            @Override
            public void consume(JsbtTaskFetchException e) {
              SwingHelper.setHistory(field, Collections.emptyList(), false);
              // The warning names the gulpfile path so a failed load can be traced to its file.
              LOG.warn("Cannot load gulp tasks for " + gulpfile.getPath(), e);
            }
          });
        }
      }
    });

    return field;
  }

  @NotNull
  public JComponent createEditor() {
    return myPanel;
  }

  @Override
  protected void resetEditorFrom(@NotNull GulpRunConfiguration gulpRc) {
    // Delegates to the public overload, so the form can also be filled from bare settings without
    // a run configuration.
    resetEditorFrom(gulpRc.getRunSettings());
  }

  public void resetEditorFrom(@NotNull GulpRunSettings runSettings) {
    NodeJsInterpreterRef interpreterRef = runSettings.getInterpreterRef();
    // The gulp package is worked out from the project, the interpreter resolved from its reference
    // and the settings' gulpfile. This happens before any field is set, so the package field and
    // the interpreter field agree.
    NodePackage gulpPackage = GulpUtil.getGulpPackage(myProject, interpreterRef.resolve(myProject), runSettings.getGulpfile());

    myNodeInterpreterField.setInterpreterRef(interpreterRef);
    myNodeOptionsEditor.setText(runSettings.getNodeOptions());
    myGulpPackageField.setSelected(gulpPackage);
    myGulpfileTextFieldWithBrowseButton.setTextAndAddToHistory(runSettings.getGulpfilePath());
    // Tasks become one command-line string; ParametersListUtil.join quotes names containing
    // spaces. For example, ["build", "my task"] gives build "my task", and getCurrentSettings
    // parses it back into the same two names.
    myTasksField.setTextAndAddToHistory(ParametersListUtil.join(runSettings.getTasks()));
    myArguments.setText(runSettings.getArguments());
    myEnvVarsComponent.setData(runSettings.getEnvData());
    // Runs after all text is set, so the fit-to-text widths measure the loaded values.
    updatePreferredWidth();
  }

  private void updatePreferredWidth() {
    DialogWrapper dialogWrapper = DialogWrapper.findInstance(myPanel);
    // Widths are widened and the dialog resized only when the editor sits in a
    // SingleConfigurableEditor or a GulpBeforeRunTaskDialog. In other hosts the layout is left
    // alone.
    if (dialogWrapper instanceof SingleConfigurableEditor || dialogWrapper instanceof GulpBeforeRunTaskDialog) {
      SwingHelper.setPreferredWidthToFitText(myGulpfileTextFieldWithBrowseButton);
      myNodeInterpreterField.setPreferredWidthToFitText();
      myGulpPackageField.setPreferredWidthToFitText();
      // Deferred with ModalityState.any so the resize runs after the new preferred widths take
      // effect, even while a modal dialog is showing.
      ApplicationManager.getApplication().invokeLater(
        () -> SwingHelper.adjustDialogSizeToFitPreferredSize(dialogWrapper),
        ModalityState.any()
      );
    }
  }

  @Override
  protected void applyEditorTo(@NotNull GulpRunConfiguration gulpRc) throws ConfigurationException {
    gulpRc.setRunSettings(getCurrentSettings());
  }

  @NotNull
  public GulpRunSettings getCurrentSettings() {
    // This has a side effect: each call stores the selected gulp package at project level, not
    // only when the configuration is applied.
    GulpUtil.setGulpPackage(myProject, myGulpPackageField.getSelected());

    GulpRunSettings.Builder builder = new GulpRunSettings.Builder();
    builder.setInterpreterRef(myNodeInterpreterField.getInterpreterRef());
    builder.setNodeOptions(myNodeOptionsEditor.getText());
    builder.setGulpfilePath(myGulpfileTextFieldWithBrowseButton.getChildComponent().getText());

    // Blank or whitespace-only text gives an empty list instead of being parsed. For example, "  "
    // gives [] and build 'my task' gives ["build", "my task"].
    List<String> tasks = Collections.emptyList();
    String tasksText = myTasksField.getText();
    if (!StringUtil.isEmptyOrSpaces(tasksText)) {
      tasks = ParametersListUtil.parse(tasksText);
    }
    builder.setTasks(tasks);
    builder.setArguments(myArguments.getText());
    builder.setEnvData(myEnvVarsComponent.getData());

    return builder.build();
  }
}
