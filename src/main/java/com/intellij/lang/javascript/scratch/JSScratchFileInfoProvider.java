package com.intellij.lang.javascript.scratch;

import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells which JavaScript dialect a scratch file is written in. Scratch files live outside the
 * project, so the resolve scope of one is built for its dialect alone.
 */
public interface JSScratchFileInfoProvider {
  ExtensionPointName<JSScratchFileInfoProvider> EP_NAME = ExtensionPointName.create("JavaScript.scratchFileInfoProvider");

  /**
   * The dialect of the file when it is a scratch file this provider knows, otherwise null.
   */
  @Nullable
  JSLanguageDialect getScratchDialect(@NotNull Project project, @NotNull VirtualFile file, @NotNull FileType fileType);

  /**
   * This class only holds static helpers for the extension point and has no instances.
   */
  final class Provider {
    private Provider() {
    }

    /**
     * Whether some provider knows the file as a scratch file in the dialect.
     */
    public static boolean isScratchForLanguage(@NotNull Project project,
                                               @NotNull VirtualFile file,
                                               @NotNull FileType fileType,
                                               @NotNull JSLanguageDialect dialect) {
      for (JSScratchFileInfoProvider provider : EP_NAME.getExtensionList()) {
        // A provider that does not know the file returns null, which never equals the dialect, so
        // it is skipped. The loop stops at the first provider that names this dialect.
        if (dialect.equals(provider.getScratchDialect(project, file, fileType))) return true;
      }
      return false;
    }
  }
}
