/*
 * Decides which files of a project get JavaScript-family problem highlighting. ActionScript, MXML
 * and FXG files qualify only when they are inside project source roots. JavaScript and TypeScript
 * files qualify unless they are excluded or part of a library. Directories and every other file
 * type are rejected.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.lang.javascript.ActionScriptFileType;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public class JSProblemFileHighlightFilter implements Condition<VirtualFile> {
  private final Project myProject;

  public JSProblemFileHighlightFilter(@NotNull Project project) {
    myProject = project;
  }

  @Override
  public boolean value(@NotNull VirtualFile file) {
    if (file.isDirectory()) return false;
    FileType fileType = file.getFileType();
    if (fileType == ActionScriptFileType.INSTANCE || JavaScriptSupportLoader.isMxmlOrFxgFile(file)) {
      return ProjectFileIndex.getInstance(myProject).isInSource(file);
    }

    if (DialectDetector.JAVASCRIPT_FILE_TYPES.contains(fileType) ||
        TypeScriptUtil.TYPESCRIPT_FILE_TYPES.contains(fileType)) {
      final ProjectFileIndex fileIndex = ProjectFileIndex.getInstance(myProject);
      // Unlike the ActionScript branch, this branch does not require a source root; the file only
      // has to be outside excluded and library content.
      if (fileIndex.isExcluded(file) || fileIndex.isInLibrary(file)) return false;
      return true;
    }
    return false;
  }
}
