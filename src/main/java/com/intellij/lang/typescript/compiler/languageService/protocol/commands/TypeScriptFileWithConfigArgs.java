package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.LocalFilePath;

/**
 * The arguments of a request about a file of the project of a given tsconfig file.
 */
public class TypeScriptFileWithConfigArgs extends TypeScriptFileObject {
  /**
   * Null when no tsconfig is given, as with the no-argument TypeScriptReloadProjectsCommand.
   */
  public LocalFilePath projectFileName;
}
