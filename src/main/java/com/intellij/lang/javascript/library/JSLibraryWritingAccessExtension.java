/*
 * Marks JavaScript and TypeScript files outside the project as not writable when the project's
 * JSLibraryManager reports them as library files.
 */
package com.intellij.lang.javascript.library;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.openapi.fileEditor.impl.NonProjectFileWritingAccessExtension;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public class JSLibraryWritingAccessExtension implements NonProjectFileWritingAccessExtension {

  private final Project myProject;

  public JSLibraryWritingAccessExtension(@NotNull Project project) {
    myProject = project;
  }

  @Override
  public boolean isNotWritable(@NotNull VirtualFile file) {
    FileType fileType = file.getFileType();

    // Files of any other type are never blocked here. Checking the type first avoids the library
    // manager lookup for them.
    if (!TypeScriptUtil.TYPESCRIPT_FILE_TYPES.contains(fileType) && !DialectDetector.JAVASCRIPT_FILE_TYPES.contains(fileType)) {
      return false;
    }

    JSLibraryManager manager = JSLibraryManager.getInstance(myProject);
    return manager.isLibraryFile(file);
  }
}
