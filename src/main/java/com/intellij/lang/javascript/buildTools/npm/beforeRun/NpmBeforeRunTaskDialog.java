/*
 * Wraps the npm run configuration editor in a modal dialog. The constructor creates the editor,
 * builds the dialog and then loads the given settings into it. getSettings reads the edited values
 * back from the editor, and doValidate checks those same values against the project.
 */
package com.intellij.lang.javascript.buildTools.npm.beforeRun;

import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmRunConfigurationEditor;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmRunConfigurationUtil;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmRunSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Disposer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

/**
 * Edits the npm command a before-launch task runs, and accepts it only once its settings are valid.
 */
public class NpmBeforeRunTaskDialog extends DialogWrapper {
  @NotNull private final Project myProject;
  @NotNull private final NpmRunConfigurationEditor myEditor;

  public NpmBeforeRunTaskDialog(@NotNull Project project, @NotNull NpmRunSettings settings) {
    super(project);
    myProject = project;
    myEditor = new NpmRunConfigurationEditor(project);
    // Ties the editor's lifetime to the dialog, so it is disposed when the dialog closes.
    Disposer.register(getDisposable(), myEditor);
    setTitle("Run npm Script");
    // init() builds the panel through createCenterPanel, so the editor's component exists before
    // resetEditorFrom fills it.
    init();
    myEditor.resetEditorFrom(settings);
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    return myEditor.createEditor();
  }

  @NotNull
  public NpmRunSettings getSettings() {
    return myEditor.getCurrentSettings();
  }

  @Nullable
  @Override
  protected ValidationInfo doValidate() {
    try {
      // A configuration error becomes the dialog's validation message. Returning null means the
      // settings pass.
      NpmRunConfigurationUtil.check(myProject, getSettings());
    }
    catch (RuntimeConfigurationError e) {
      return new ValidationInfo(e.getMessage());
    }
    return null;
  }
}
