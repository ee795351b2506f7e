/*
 * Grants editor write access to generated JS, JSX, source map and declaration files outside
 * project content, but only to files the exclude manager currently lists as excluded plain files.
 */
package com.intellij.lang.typescript.settings.exclude;

import com.intellij.javascript.JSFileReference;
import com.intellij.openapi.fileEditor.impl.NonProjectFileWritingAccessExtension;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public class TypeScriptGeneratedFilesWriteAccess implements NonProjectFileWritingAccessExtension {

  private final Project myProject;

  public TypeScriptGeneratedFilesWriteAccess(Project project) {
    myProject = project;
  }

  @Override
  public boolean isWritable(@NotNull VirtualFile file) {
    String name = file.getName();
    // The cheap suffix test runs first; only on a match is the excluded list scanned, by equality,
    // one file after another.
    if (JSFileReference.findExtension(name, TypeScriptGeneratedFilesStartupActivity.JS_AND_DTS_EXTENSIONS) != null) {
      TypeScriptExcludeManager manager = TypeScriptExcludeManager.getInstance(myProject);
      if (manager == null) {
        // Without a manager no extra write access is granted.
        return false;
      }
      for (VirtualFile virtualFile : manager.getExcludedPlainFiles()) {
        if (virtualFile.equals(file)) {
          return true;
        }
      }
    }
    return false;
  }
}
