/*
 * Supplies a File Watcher template that compresses a JavaScript file with the yuicompressor
 * command into name.min.js beside it. getOptionsTemplate builds the command line and expected
 * output, and additionalConfiguration adds the program name after the base class's defaults.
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

public class JavaScriptYUICompressorTaskConsumer extends BackgroundTaskConsumer {
  @Override
  public boolean isAvailable(@NotNull final PsiFile file) {
    return false;
  }

  @Override
  @NotNull
  public TaskOptions getOptionsTemplate() {
    final TaskOptions options = new TaskOptions();
    options.setName("YUI Compressor JS");
    options.setDescription("Compresses .js files");
    options.setFileExtension(JavaScriptFileType.INSTANCE.getDefaultExtension());
    options.setScopeName(PsiBundle.message("psi.search.scope.project"));

    String fileNameWithoutExtensionMacro = new FileNameWithoutExtension().getName();

    // Here the tool writes the result itself through -o rather than standard output; for app.js it
    // runs in the file's folder with app.js -o app.min.js.
    options.setArguments("$" + new FileNameMacro().getName() + "$ -o $" + fileNameWithoutExtensionMacro + "$.min.js");
    options.setWorkingDir("$" + new FileDirMacro().getName() + "$");
    // Declares the same file that -o writes, so the watcher's expected output matches what the
    // tool produces.
    options.setOutput("$" + fileNameWithoutExtensionMacro + "$.min.js");
    return options;
  }

  @Override
  public void additionalConfiguration(@NotNull final Project project, @Nullable final PsiFile file, @NotNull final TaskOptions options) {
    super.additionalConfiguration(project, file, options);
    options.setProgram("yuicompressor");
  }
}
