/*
 * Quick-info result for a range from start to end, holding the kind, the modifiers, a display
 * string and documentation as plain strings.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands.response;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceResponse;

public class TypeScriptQuickInfoResponse implements JSLanguageServiceResponse {
  public String kindModifiers;

  public String kind;
  public TypeScriptResponseCommon.Location start;
  public TypeScriptResponseCommon.Location end;

  public String displayString;

  public String documentation;
}
