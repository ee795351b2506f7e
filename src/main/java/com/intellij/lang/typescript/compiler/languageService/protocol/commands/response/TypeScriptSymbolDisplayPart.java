/*
 * A text fragment paired with a kind string. The KIND_ constants give the kind values to compare
 * against when rendering signatures and documentation.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands.response;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceResponse;

public class TypeScriptSymbolDisplayPart implements JSLanguageServiceResponse {
  public static final String KIND_PARAMETER_NAME = "parameterName";
  public static final String KIND_METHOD_NAME = "methodName";
  public static final String KIND_PUNCTUATION = "punctuation";
  public static final String KIND_TEXT = "text";
  public static final String KIND_KEYWORD = "keyword";
  public static final String KIND_SPACE = "space";

  public String text;
  public String kind;

  @Override
  public String toString() {
    // For example, text "x" with kind "parameterName" prints as {"value":"x (parameterName)"}.
    return "{\"value\":\"" + text + " (" + kind + ")\"}";
  }
}
