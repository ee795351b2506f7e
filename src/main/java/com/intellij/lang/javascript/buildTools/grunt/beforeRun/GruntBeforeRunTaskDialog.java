/*
 * Modal dialog that edits a Grunt before-launch step by hosting the Grunt run configuration
 * editor. The constructor fills the editor from the given settings, and picks a detected Gruntfile
 * when none is set. getSettings reads the editor's current state. doValidate runs the run
 * configuration's own checks on it and turns a failure message into inline validation.
 */
package com.intellij.lang.javascript.buildTools.grunt.beforeRun;

import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.buildTools.grunt.GruntService;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntRunConfiguration;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntRunConfigurationEditor;
import com.intellij.lang.javascript.buildTools.grunt.rc.GruntRunSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GruntBeforeRunTaskDialog extends DialogWrapper {

  @NotNull private final Project myProject;
  @NotNull private final GruntRunConfigurationEditor myEditor;

  public GruntBeforeRunTaskDialog(@NotNull Project project, @NotNull GruntRunSettings settings) {
    super(project);
    myProject = project;
    myEditor = new GruntRunConfigurationEditor(project);
    // Ties the editor's lifetime to the dialog, so the editor is disposed when the dialog closes.
    Disposer.register(getDisposable(), myEditor);
    setTitle(JSBundle.message("grunt.task.title"));
    // init() builds the UI through createCenterPanel, so the editor component exists before
    // resetEditorFrom fills it below.
    init();

    // No Gruntfile set yet: preselect the first one found in the content roots
    if (settings.getGruntfileSystemIndependentPath().isEmpty()) {
      VirtualFile gruntfile = GruntService.getInstance().detectFirstBuildfileInContentRoots(project, false);
      if (gruntfile != null) {
        settings = new GruntRunSettings.Builder(settings).setGruntfilePath(gruntfile.getPath()).build();
      }
    }

    myEditor.resetEditorFrom(settings);
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    return myEditor.createEditor();
  }

  public GruntRunSettings getSettings() {
    return myEditor.getCurrentSettings();
  }

  @Override
  @Nullable
  protected ValidationInfo doValidate() {
    try {
      GruntRunConfiguration.checkRunSettings(myProject, getSettings());
      // Returning null tells DialogWrapper the input is valid, which allows OK to be pressed.
      return null;
    }
    catch (RuntimeConfigurationError error) {
      return new ValidationInfo(error.getMessage());
    }
  }
}
