// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import org.jetbrains.annotations.NotNull;

/**
 * Keeps the target as a line and column or as an offset, with -1 marking the unused form;
 * navigation goes through the stub FileEditorManager, so it opens nothing and navigateInEditor
 * always answers false.
 */
public class OpenFileDescriptor implements Navigatable {
  private final Project myProject;
  private final VirtualFile myFile;
  private final int myOffset;
  private final int myLine;
  private final int myColumn;

  public OpenFileDescriptor(@NotNull Project project, @NotNull VirtualFile file, int line, int column) {
    this(project, file, line, column, -1);
  }

  public OpenFileDescriptor(@NotNull Project project, @NotNull VirtualFile file, int offset) {
    this(project, file, -1, -1, offset);
  }

  public OpenFileDescriptor(@NotNull Project project, @NotNull VirtualFile file) {
    this(project, file, -1, -1, -1);
  }

  private OpenFileDescriptor(@NotNull Project project, @NotNull VirtualFile file, int line, int column, int offset) {
    myProject = project;
    myFile = file;
    myLine = line;
    myColumn = column;
    myOffset = offset;
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  @NotNull
  public VirtualFile getFile() {
    return myFile;
  }

  public int getOffset() {
    return myOffset;
  }

  public int getLine() {
    return myLine;
  }

  public int getColumn() {
    return myColumn;
  }

  @Override
  public void navigate(boolean requestFocus) {
    FileEditorManager.getInstance(myProject).openTextEditor(this, requestFocus);
  }

  public boolean navigateInEditor(@NotNull Project project, boolean requestFocus) {
    return FileEditorManager.getInstance(project).openTextEditor(this, requestFocus) != null;
  }

  @Override
  public boolean canNavigate() {
    return myFile.isValid();
  }

  @Override
  public boolean canNavigateToSource() {
    return canNavigate();
  }
}
