package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.openapi.project.Project;
import com.intellij.util.PathUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Compiles a file, or the project of a tsconfig file, and writes the output files.
 */
public class TypeScriptCompileCommand extends TypeScriptCommandWithArguments<TypeScriptCompileFileArgs> {
  public TypeScriptCompileCommand(@NotNull TypeScriptCompileFileArgs arguments) {
    super("ideCompile", arguments);
  }

  @Nullable
  @Override
  public String getPresentableText(@NotNull Project project) {
    // A file argument takes precedence over the project file; with neither set, the label is just
    // "Compiling".
    String path = arguments.file != null ? arguments.file.getPath()
                  : arguments.projectFileName != null ? arguments.projectFileName.getPath() : null;
    // Only the last path segment is shown: a path ending in tsconfig.json gives "Compiling
    // tsconfig.json".
    return path != null ? "Compiling " + PathUtil.getFileName(path) : "Compiling";
  }
}
