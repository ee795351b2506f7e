// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;

import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * File choosers are never shown: a save dialog answers null, as if cancelled.
 */
public class FileChooserFactory {
  private static final FileChooserFactory ourInstance = new FileChooserFactory();

  @NotNull
  public static FileChooserFactory getInstance() {
    return ourInstance;
  }

  @NotNull
  public FileSaverDialog createSaveFileDialog(@NotNull FileSaverDescriptor descriptor, @Nullable Project project) {
    return (baseDir, filename) -> null;
  }

  /**
   * This adds no completion to the field, unlike the host.
   */
  public void installFileCompletion(@NotNull JTextField field,
                                    @NotNull FileChooserDescriptor descriptor,
                                    boolean showHidden,
                                    @Nullable Project project) {
  }
}
