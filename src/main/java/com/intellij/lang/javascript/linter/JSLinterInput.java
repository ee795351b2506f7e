package com.intellij.lang.javascript.linter;

import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a linter run gets: the file, its text as the editor has it (maybe unsaved), and the settings of the
 * linter.
 */
public class JSLinterInput<T extends JSLinterState> {
  @NotNull private final Project myProject;
  @NotNull private final PsiFile myPsiFile;
  @NotNull private final VirtualFile myVirtualFile;
  /**
   * This is the text as the editor has it, which may differ from the file on disk.
   */
  @NotNull private final String myFileContent;
  @NotNull private final T myState;
  @Nullable private final EditorColorsScheme myColorsScheme;

  public JSLinterInput(@NotNull PsiFile psiFile,
                       @NotNull VirtualFile virtualFile,
                       @NotNull String fileContent,
                       @NotNull T state,
                       @Nullable EditorColorsScheme colorsScheme) {
    // The project is taken from the PSI file at construction.
    myProject = psiFile.getProject();
    myPsiFile = psiFile;
    myVirtualFile = virtualFile;
    myFileContent = fileContent;
    myState = state;
    myColorsScheme = colorsScheme;
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  @NotNull
  public PsiFile getPsiFile() {
    return myPsiFile;
  }

  @NotNull
  public VirtualFile getVirtualFile() {
    return myVirtualFile;
  }

  @NotNull
  public String getFileContent() {
    return myFileContent;
  }

  @NotNull
  public T getState() {
    return myState;
  }

  /**
   * @return the scheme of the editor the file is open in, or null when the file is linted without an editor
   */
  @Nullable
  public EditorColorsScheme getColorsScheme() {
    return myColorsScheme;
  }
}
