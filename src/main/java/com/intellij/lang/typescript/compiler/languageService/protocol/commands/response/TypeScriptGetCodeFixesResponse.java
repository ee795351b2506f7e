/*
 * Response whose body is an array of code actions, each holding a description and per-file text
 * edits.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands.response;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceResponse;

public class TypeScriptGetCodeFixesResponse implements JSLanguageServiceResponse {
  public TypeScriptCodeActionInfo[] body;
}
