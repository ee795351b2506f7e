package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import com.intellij.lang.javascript.service.protocol.LocalFilePath;

/**
 * The arguments of a TypeScript server request about a file.
 */
public class TypeScriptFileObject implements JSLanguageServiceObject {
  /**
   * Left null by TypeScriptIDEGetProjectsInfoRequest; the other commands here set it in their
   * constructors.
   */
  public LocalFilePath file;
}
