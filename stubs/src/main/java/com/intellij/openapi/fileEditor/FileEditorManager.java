// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * There are no editor windows in the stand-in: nothing is open and nothing opens.
 */
public class FileEditorManager {
  private static final FileEditorManager INSTANCE = new FileEditorManager();

  @NotNull
  public static FileEditorManager getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  @Nullable
  public Editor getSelectedTextEditor() {
    return null;
  }

  public VirtualFile @NotNull [] getOpenFiles() {
    return VirtualFile.EMPTY_ARRAY;
  }

  public VirtualFile @NotNull [] getSelectedFiles() {
    return VirtualFile.EMPTY_ARRAY;
  }

  public FileEditor @NotNull [] openFile(@NotNull VirtualFile file, boolean focusEditor) {
    return new FileEditor[0];
  }

  /**
   * Opens nothing and returns null, unlike the IDE, which opens a text editor.
   */
  @Nullable
  public Editor openTextEditor(@NotNull OpenFileDescriptor descriptor, boolean focusEditor) {
    return null;
  }
}
