/*
 * Provides a file-watcher task template for TypeScript files that runs the tsc compiler on the
 * changed file with source maps, expecting a .js and a .js.map file beside it. getOptionsTemplate
 * fills in the name, extension, arguments, working directory, outputs and error filter from IDE
 * macros, and additionalConfiguration then sets the program to TSC_NAME. isAvailable reports the
 * task unavailable for every file. Compiler output is matched against the tsc-style pattern from
 * getPattern so that file, line, column and message can be extracted.
 */
package com.intellij.lang.javascript.watcher;

import com.intellij.ide.macro.FileDirMacro;
import com.intellij.ide.macro.FileNameWithoutExtension;
import com.intellij.ide.macro.FilePathMacro;
import com.intellij.lang.javascript.TypeScriptFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.plugins.watcher.config.FileTypeBackgroundTaskConsumer;
import com.intellij.plugins.watcher.model.TaskOptions;
import com.intellij.plugins.watcher.problems.FwOutputSettings;
import com.intellij.psi.PsiBundle;
import com.intellij.psi.PsiFile;
import com.intellij.tools.FilterInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Deprecated
public class TypeScriptTaskConsumer extends FileTypeBackgroundTaskConsumer {
  /**
   * Shared instance that getOutputSettings hands out on every call.
   */
  public static final FwOutputSettings OUTPUT_SETTINGS = new FwOutputSettings(false, false, true);

  protected TypeScriptTaskConsumer() {
    super(TypeScriptFileType.INSTANCE);
  }

  @Override
  public boolean isAvailable(@NotNull PsiFile file) {
    return false;
  }

  @Override
  @NotNull
  public TaskOptions getOptionsTemplate() {
    TaskOptions options = new TaskOptions();
    options.setName(TypeScriptFileType.INSTANCE.getName());
    options.setDescription("Compiles .ts files into .js files");
    options.setFileExtension(TypeScriptFileType.INSTANCE.getDefaultExtension());
    options.setScopeName(PsiBundle.message("psi.search.scope.project"));
    options.setTrackOnlyRoot(true);
    // FILE_PATH_MACRO is a static constant declared further down, so it is already initialized by
    // the time this instance method runs.
    options.setArguments("--sourcemap " + FILE_PATH_MACRO);
    options.setWorkingDir("$" + new FileDirMacro().getName() + "$");
    final String fileNameWithoutExtensionMacroName = new FileNameWithoutExtension().getName();
    // Two output paths joined by a colon: the compiled script and its source map, each built from
    // the file-name-without-extension macro wrapped in dollar signs, so main.ts yields main.js and
    // main.js.map.
    options.setOutput("$" + fileNameWithoutExtensionMacroName + "$.js" + ":" + "$" + fileNameWithoutExtensionMacroName + "$.js.map");
    options.setOutputFilters(getFilters());

    return options;
  }

  @Override
  public void additionalConfiguration(@NotNull Project project, @Nullable PsiFile file, @NotNull TaskOptions options) {
    super.additionalConfiguration(project, file, options);
    // Runs after the superclass configuration; the program is tsc.cmd on Windows and tsc
    // elsewhere.
    options.setProgram(TSC_NAME);
  }

  public static FilterInfo[] getFilters() {
    return new FilterInfo[]{new FilterInfo(getPattern(), "tsc", "tsc error format")};
  }

  public static String getPattern() {
    return "$FILE_PATH$\\($LINE$,$COLUMN$\\): $MESSAGE$$";
  }

  @Override
  @Nullable
  public String getTrackOnlyRootFilesLabel() {
    return "Compile main files only";
  }

  @Override
  @NotNull
  public FwOutputSettings getOutputSettings() {
    return OUTPUT_SETTINGS;
  }

  /**
   * On Windows the launcher is tsc.cmd; additionalConfiguration sets this name as the program.
   */
  public static final String TSC_NAME = SystemInfo.isWindows ? "tsc.cmd" : "tsc";
  /**
   * Wraps the file path macro's name in dollar signs, the same form used for the other macros in
   * the template.
   */
  public static final String FILE_PATH_MACRO = "$" + new FilePathMacro().getName() + "$";
}
