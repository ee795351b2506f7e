package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

/**
 * The arguments of a request about a place of a file: one-based line and offset in the line.
 */
public class TypeScriptFileLocationRequestArgs extends TypeScriptFileWithConfigArgs {
  public int line;
  public int offset;
}
