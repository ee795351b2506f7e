/*
 * Builds the closeExternalProject request, which names the project to close only by its tsconfig
 * path.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import com.intellij.lang.javascript.service.protocol.LocalFilePath;
import org.jetbrains.annotations.NotNull;

/**
 * Closes the project opened by a {@link TypeScriptOpenExternalProjectRequest}.
 */
public class TypeScriptCloseExternalProjectRequest extends TypeScriptCommandWithArguments<TypeScriptCloseExternalProjectRequest.Args> {
  public TypeScriptCloseExternalProjectRequest(@NotNull String configPath) {
    super("closeExternalProject", new Args());
    arguments.projectFileName = LocalFilePath.create(configPath);
  }

  /**
   * Unlike the file-based argument classes, this one holds no file, only the project's config
   * path, because the request names no file.
   */
  public static class Args implements JSLanguageServiceObject {
    public LocalFilePath projectFileName;
  }
}
