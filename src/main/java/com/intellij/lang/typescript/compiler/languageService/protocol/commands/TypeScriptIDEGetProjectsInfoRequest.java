package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

/**
 * Asks for the projects the server has open and their files.
 */
public class TypeScriptIDEGetProjectsInfoRequest extends TypeScriptCommandWithArguments<TypeScriptFileObject> {
  public TypeScriptIDEGetProjectsInfoRequest() {
    // Empty arguments: file stays null, so the request is not about one file.
    super("ideGetProjectsInfo", new TypeScriptFileObject());
  }
}
