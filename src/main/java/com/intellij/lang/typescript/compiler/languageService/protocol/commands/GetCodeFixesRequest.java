package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

/**
 * Asks for the error codes the server has fixes for.
 */
public class GetCodeFixesRequest extends TypeScriptCommandWithArguments<TypeScriptFileObject> {
  public GetCodeFixesRequest() {
    // An empty file object is sent; the request is not about one file.
    super("getSupportedCodeFixes", new TypeScriptFileObject());
  }
}
