// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.templateLanguages.TemplateLanguageFileViewProvider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers about languages of files.
 */
public final class LanguageUtil {
  private LanguageUtil() {
  }

  /** The language of the file's tree: that of its file type. */
  @Nullable
  public static Language getLanguageForPsi(@NotNull Project project, @Nullable VirtualFile file) {
    if (file == null) return null;
    // By name's file type only; the platform also applies substitutors.
    FileType fileType = FileTypeRegistry.getInstance().getFileTypeByFileName(file.getName());
    return fileType instanceof LanguageFileType ? ((LanguageFileType)fileType).getLanguage() : null;
  }

  public static boolean isInTemplateLanguageFile(@Nullable PsiFile file) {
    return file != null && file.getViewProvider() instanceof TemplateLanguageFileViewProvider;
  }
}
