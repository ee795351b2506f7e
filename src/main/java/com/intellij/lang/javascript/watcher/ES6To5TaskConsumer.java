/*
 * Describes a File Watcher task that runs a project-local Babel on JavaScript files, writing
 * transpiled files and source maps under a dist folder. The framework first takes the template
 * from getOptionsTemplate, then lets additionalConfiguration fill in the scope, file type, command
 * line and output paths, overriding the extension the template set.
 */
package com.intellij.lang.javascript.watcher;

import com.intellij.ide.macro.ContentRootMacro;
import com.intellij.ide.macro.FileDirRelativeToProjectRootMacro;
import com.intellij.ide.macro.FileNameWithoutExtension;
import com.intellij.ide.macro.FilePathRelativeToProjectRootMacro;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.plugins.watcher.config.BackgroundTaskConsumer;
import com.intellij.plugins.watcher.model.TaskOptions;
import com.intellij.psi.PsiBundle;
import com.intellij.psi.PsiFile;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6To5TaskConsumer extends BackgroundTaskConsumer {
  @Override
  public boolean isAvailable(@NotNull final PsiFile file) {
    return false;
  }

  @Override
  public String getConsumeMessage() {
    return "Enable File Watcher to transpile ECMAScript 6 to ECMAScript 5 using Babel?";
  }

  @NotNull
  @Override
  public TaskOptions getOptionsTemplate() {
    final TaskOptions options = new TaskOptions();
    options.setName(JSBundle.message("js.file.watcher.6to5.name"));
    options.setDescription(JSBundle.message("js.file.watcher.6to5.description"));
    options.setFileExtension(JavaScriptFileType.INSTANCE.getDefaultExtension());
    return options;
  }

  @Override
  public void additionalConfiguration(@NotNull final Project project, @Nullable final PsiFile file, @NotNull final TaskOptions options) {
    super.additionalConfiguration(project, file, options);
    options.setScopeName(PsiBundle.message("psi.search.scope.project"));
    options.setTrackOnlyRoot(false);

    // With no file at hand this falls back to the JavaScript type, so the extension stays the same
    // as the template's.
    FileType fileType = file != null ? file.getFileType() : JavaScriptFileType.INSTANCE;

    options.setFileExtension(fileType.getDefaultExtension());


    // Each macro name is wrapped in dollar signs to form a placeholder that the watcher expands
    // per file.
    final String sourceFilePath = "$" + new FilePathRelativeToProjectRootMacro().getName() + "$";
    // For src/app.js with a forward-slash separator this yields dist/src/app.js, mirroring the
    // source's folder under dist.
    String outFilePathMacro =
      "dist" + File.separatorChar + '$' + new FileDirRelativeToProjectRootMacro().getName() + '$' + File.separatorChar + "$" + new FileNameWithoutExtension().getName() + "$.js";
    options.setArguments(sourceFilePath + " --out-dir dist --source-maps --presets @babel/env");
    options.setWorkingDir("$" + new ContentRootMacro().getName() + "$");
    // Two output paths joined by a colon: the transpiled file and its .map, matching the
    // --source-maps argument.
    options.setOutput(outFilePathMacro + ":" + outFilePathMacro + ".map");
    // Points at the Babel in the project's node_modules, so it must be installed there for the
    // task to run.
    options.setProgram("$ProjectFileDir$/node_modules/.bin/babel");
  }
}
