/*
 * Provides a file-watcher template that minifies a JavaScript file with uglifyjs, writing a
 * .min.js file next to the source. The template runs in the file's own directory and passes the
 * file name plus an -o target. additionalConfiguration sets the program to uglifyjs after the
 * superclass step, and isAvailable reports the task unavailable for every file.
 */
package com.intellij.lang.javascript.watcher;

import com.intellij.ide.macro.FileDirMacro;
import com.intellij.ide.macro.FileNameMacro;
import com.intellij.ide.macro.FileNameWithoutExtension;
import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.openapi.project.Project;
import com.intellij.plugins.watcher.config.BackgroundTaskConsumer;
import com.intellij.plugins.watcher.model.TaskOptions;
import com.intellij.psi.PsiBundle;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UglifyJSTaskConsumer extends BackgroundTaskConsumer {

  @Override
  public boolean isAvailable(PsiFile file) {
    return false;
  }

  @Override
  @NotNull
  public TaskOptions getOptionsTemplate() {
    TaskOptions options = new TaskOptions();
    options.setName("UglifyJS");
    options.setDescription("Compress .js files");
    options.setFileExtension(JavaScriptFileType.INSTANCE.getDefaultExtension());
    options.setScopeName(PsiBundle.message("psi.search.scope.project"));
    final String fileNameMacroName = new FileNameMacro().getName();
    final String fileNameWithoutExtensionMacroName = new FileNameWithoutExtension().getName();
    // For app.js this expands to app.js -o app.min.js; both names are relative, which works
    // because the working directory is set to the file's directory.
    options.setArguments("$" + fileNameMacroName + "$" + " -o " + "$" + fileNameWithoutExtensionMacroName + "$" + ".min.js");
    options.setWorkingDir("$" + new FileDirMacro().getName() + "$");
    // The declared output names the same file that the -o argument writes.
    options.setOutput("$" + fileNameWithoutExtensionMacroName + "$" + ".min.js");
    return options;
  }

  @Override
  public void additionalConfiguration(@NotNull Project project, @Nullable PsiFile file, @NotNull TaskOptions options) {
    super.additionalConfiguration(project, file, options);
    options.setProgram("uglifyjs");
  }

}
