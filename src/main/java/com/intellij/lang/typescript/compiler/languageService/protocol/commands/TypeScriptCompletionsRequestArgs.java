package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

/**
 * The arguments of a completion request: the place and the text typed so far.
 */
public class TypeScriptCompletionsRequestArgs extends TypeScriptFileLocationRequestArgs {
  /**
   * Left null unless the caller sets it.
   */
  public String prefix;
}
