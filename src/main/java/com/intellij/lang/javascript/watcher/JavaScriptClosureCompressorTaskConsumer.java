/*
 * Supplies a File Watcher template that minifies a JavaScript file with the closure-compiler
 * command, writing name.min.js next to the source. The template fixes arguments, working directory
 * and output; additionalConfiguration only adds the program name after the base class's defaults.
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

public class JavaScriptClosureCompressorTaskConsumer extends BackgroundTaskConsumer {
  @Override
  public boolean isAvailable(@NotNull final PsiFile file) {
    return false;
  }

  @Override
  @NotNull
  public TaskOptions getOptionsTemplate() {
    final TaskOptions options = new TaskOptions();
    options.setName("Closure Compiler");
    options.setDescription("Compiles .js files");
    options.setFileExtension(JavaScriptFileType.INSTANCE.getDefaultExtension());
    options.setScopeName(PsiBundle.message("psi.search.scope.project"));

    String fileNameWithoutExtensionMacro = new FileNameWithoutExtension().getName();

    // The compiler is given just the file name, which works because the working directory is the
    // file's own folder.
    options.setArguments("--compilation_level SIMPLE_OPTIMIZATIONS --js $" + new FileNameMacro().getName() + "$");
    options.setWorkingDir("$" + new FileDirMacro().getName() + "$");
    options.setOutputFromStdout(true);
    options.setOutput("$" + fileNameWithoutExtensionMacro + "$.min.js");
    return options;
  }

  @Override
  public void additionalConfiguration(@NotNull final Project project, @Nullable final PsiFile file, @NotNull final TaskOptions options) {
    super.additionalConfiguration(project, file, options);
    options.setProgram("closure-compiler");
  }
}
