// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.daemon.quickFix;

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates a missing file (or directory) in a directory.
 */
public class CreateFileFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  private final boolean myIsDirectory;
  private final String myNewFileName;

  public CreateFileFix(boolean isDirectory, @NotNull String newFileName, @NotNull PsiDirectory directory) {
    super(directory);
    myIsDirectory = isDirectory;
    myNewFileName = newFileName;
  }

  @Override
  @NotNull
  public String getText() {
    return (myIsDirectory ? "Create directory " : "Create file ") + myNewFileName;
  }

  @Override
  @NotNull
  public String getFamilyName() {
    return "Create file";
  }

  /**
   * The text of the new file; null leaves it empty.
   */
  @Nullable
  protected String getFileText() {
    return null;
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    if (!(startElement instanceof PsiDirectory)) {
      return;
    }
    PsiDirectory directory = (PsiDirectory)startElement;
    // Failures are dropped silently here, and the new file is only created: unlike this stub, the
    // IDE's fix also opens the created file in an editor.
    try {
      if (myIsDirectory) {
        directory.createSubdirectory(myNewFileName);
      }
      else if (getFileText() == null) {
        directory.createFile(myNewFileName);
      }
      else {
        FileType fileType = FileTypeRegistry.getInstance().getFileTypeByFileName(myNewFileName);
        directory.add(PsiFileFactory.getInstance(project).createFileFromText(myNewFileName, fileType, getFileText()));
      }
    }
    catch (IncorrectOperationException ignored) {
    }
  }
}
