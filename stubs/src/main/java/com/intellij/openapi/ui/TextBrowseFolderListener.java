// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Browses for a file whose path goes to a text field; no file chooser is shown, so nothing is chosen.
 */
public class TextBrowseFolderListener implements ActionListener {
  private final FileChooserDescriptor myFileChooserDescriptor;
  private final Project myProject;

  public TextBrowseFolderListener(@NotNull FileChooserDescriptor fileChooserDescriptor, @Nullable Project project) {
    myFileChooserDescriptor = fileChooserDescriptor;
    myProject = project;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
  }
}
