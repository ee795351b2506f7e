/*
 * Gives stylelint its own subclass of the shared linter manager for unsaved configuration files,
 * passing the project and document manager straight through and adding no behaviour of its own.
 */
package com.intellij.lang.css.linter.stylelint.config;

import com.intellij.lang.javascript.linter.LinterUnsavedConfigFileManager;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class StylelintUnsavedConfigFileManager extends LinterUnsavedConfigFileManager {
  public StylelintUnsavedConfigFileManager(@NotNull Project project, @NotNull FileDocumentManager documentManager) {
    super(project, documentManager);
  }
}
