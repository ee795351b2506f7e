// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.indexing;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A language file type whose language was substituted for a file.
 */
public class SubstitutedFileType extends LanguageFileType {
  @NotNull private final FileType myFileType;

  private SubstitutedFileType(@NotNull FileType originalFileType, @NotNull LanguageFileType substitutionFileType, @NotNull Language language) {
    super(language);
    myFileType = substitutionFileType;
  }

  /**
   * No language substitutors are known here, so the file keeps its own type.
   */
  @NotNull
  public static FileType substituteFileType(@NotNull VirtualFile file, @NotNull FileType fileType, @Nullable Project project) {
    return fileType;
  }

  @NotNull
  public FileType getFileType() {
    return myFileType;
  }

  @NotNull
  @Override
  public String getName() {
    return myFileType.getName();
  }

  @NotNull
  @Override
  public String getDescription() {
    return myFileType.getDescription();
  }

  @NotNull
  @Override
  public String getDefaultExtension() {
    return myFileType.getDefaultExtension();
  }

  @Nullable
  @Override
  public javax.swing.Icon getIcon() {
    return myFileType.getIcon();
  }
}
