/*
 * A modal dialog for editing a before-run task's gulp settings, reusing the run configuration
 * editor. The constructor creates the editor, builds the dialog UI and then fills the editor. When
 * the settings have no gulpfile, it first fills in the first build file found in the project's
 * content roots. doValidate runs the same check as the run configuration and shows any error
 * message in the dialog.
 */
package com.intellij.lang.javascript.buildTools.gulp.beforeRun;

import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.buildTools.gulp.GulpService;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpRunConfiguration;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpRunConfigurationEditor;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpRunSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GulpBeforeRunTaskDialog extends DialogWrapper {

  @NotNull private final Project myProject;
  @NotNull private final GulpRunConfigurationEditor myEditor;

  public GulpBeforeRunTaskDialog(@NotNull Project project, @NotNull GulpRunSettings settings) {
    super(project);
    myProject = project;
    myEditor = new GulpRunConfigurationEditor(project);
    // Ties the editor's disposal to the dialog's, so closing the dialog releases the editor.
    Disposer.register(getDisposable(), myEditor);
    setTitle(JSBundle.message("gulp.task.title"));
    // init() builds the dialog and calls createCenterPanel, so the editor component exists before
    // resetEditorFrom fills it below.
    init();

    if (settings.getGulpfileSystemIndependentPath().isEmpty()) {
      final VirtualFile detected =
        GulpService.getInstance().detectFirstBuildfileInContentRoots(project, false);
      if (detected != null) {
        // Only the gulpfile path changes, and the copy builder carries over every other setting.
        // The caller's settings object is not modified; the local variable is simply pointed at a
        // new one.
        settings = new GulpRunSettings.Builder(settings).setGulpfilePath(detected.getPath()).build();
      }
    }

    myEditor.resetEditorFrom(settings);
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    return myEditor.createEditor();
  }

  public GulpRunSettings getSettings() {
    // Reads the editor's current state on each call, including edits the user has not confirmed
    // yet.
    return myEditor.getCurrentSettings();
  }

  @Override
  @Nullable
  protected ValidationInfo doValidate() {
    try {
      GulpRunConfiguration.checkRunSettings(myProject, getSettings());
    }
    catch (RuntimeConfigurationError e) {
      // The error message is shown in the dialog; returning null below means the settings are
      // valid.
      return new ValidationInfo(e.getMessage());
    }

    return null;
  }
}
