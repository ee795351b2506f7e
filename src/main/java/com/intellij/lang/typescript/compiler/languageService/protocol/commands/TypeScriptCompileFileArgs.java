package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.LocalFilePath;

/**
 * The arguments of a compilation of a file, or of the project of a tsconfig file.
 */
public class TypeScriptCompileFileArgs extends TypeScriptFileWithConfigArgs {
  /** whether the errors of the compilation are reported */
  public boolean includeErrors;
  /** whether the file is compiled even if the options say not to compile on save */
  public boolean force;
  /** the roots the "$ContentRoot$" and "$SourceRoot$" macros of the output directory stand for */
  public LocalFilePath contentRootForMacro;
  public LocalFilePath sourceRootForMacro;
}
