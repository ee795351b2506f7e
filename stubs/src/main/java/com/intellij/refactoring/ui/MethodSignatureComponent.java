// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.ui;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JTextArea;

/**
 * Shows a method signature as it will read after the change.
 */
public class MethodSignatureComponent extends JTextArea {
  private final FileType myFileType;

  public MethodSignatureComponent(@NotNull String signature, @NotNull Project project, @Nullable FileType fileType) {
    super(signature);
    myFileType = fileType;
    setEditable(false);
  }

  public void setSignature(@NotNull String signature) {
    setText(signature);
  }

  protected String getFileName() {
    return "dummy." + (myFileType == null ? "txt" : myFileType.getDefaultExtension());
  }
}
