/*
 * Signature help result: a list of signature items plus selection and argument indices. Each item
 * holds prefix, suffix, separator and documentation display parts, along with its parameters.
 * Every nested type overrides toString to print a JSON-like text form. It uses Arrays.toString for
 * arrays, so a null array prints as "null" rather than throwing.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands.response;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceResponse;

import java.util.Arrays;

public class TypeScriptSignatureHelpResponse implements JSLanguageServiceResponse {
  public TypeScriptSignatureHelpItem[] items;
  public TypeScriptSignatureTextSpan applicableSpan;
  /**
   * Index into items. No bounds check is done here, so readers must check it against items.length
   * themselves.
   */
  public int selectedItemIndex;
  public int argumentIndex;
  public int argumentCount;

  @Override
  public String toString() {
    // Nested items and parameters print through their own toString overrides. The span prints
    // through TypeScriptSignatureTextSpan.toString, which always gives "{}".
    return "{\"items\":" + Arrays.toString(items) +
           ",\n \"applicableSpan\":" + applicableSpan +
           ",\n \"selectedItemIndex\":" + selectedItemIndex +
           ",\n \"argumentIndex\":" + argumentIndex +
           ",\n \"argumentCount\":" + argumentCount +
           '}';
  }

  public static class TypeScriptSignatureHelpItem {
    public boolean isVariadic;
    public TypeScriptSymbolDisplayPart[] prefixDisplayParts;
    public TypeScriptSymbolDisplayPart[] suffixDisplayParts;
    public TypeScriptSymbolDisplayPart[] separatorDisplayParts;
    public TypeScriptSymbolDisplayPart[] documentation;
    public TypeScriptSignatureHelpParameter[] parameters;

    @Override
    public String toString() {
      // Each display part array renders through TypeScriptSymbolDisplayPart.toString, for example
      // {"value":"x (parameterName)"}.
      return "{\"isVariadic\":" + isVariadic +
             ",\n \"prefixDisplayParts\":" + Arrays.toString(prefixDisplayParts) +
             ",\n \"suffixDisplayParts\":" + Arrays.toString(suffixDisplayParts) +
             ",\n \"separatorDisplayParts\":" + Arrays.toString(separatorDisplayParts) +
             ",\n \"documentation\":" + Arrays.toString(documentation) +
             ",\n \"parameters\":" + Arrays.toString(parameters) +
             '}';
    }
  }

  public static class TypeScriptSignatureHelpParameter {
    public String name;
    public TypeScriptSymbolDisplayPart[] documentation;
    public TypeScriptSymbolDisplayPart[] displayParts;
    public boolean isOptional;

    @Override
    public String toString() {
      return "{\"name\":\"" + name + '"' +
             ",\n \"documentation\":" + Arrays.toString(documentation) +
             ",\n \"displayParts\":" + Arrays.toString(displayParts) +
             ",\n \"isOptional\":" + isOptional +
             '}';
    }
  }

  /**
   * Has no fields, so toString returns the constant "{}" whatever was received.
   */
  public static class TypeScriptSignatureTextSpan {
    @Override
    public String toString() {
      return "{}";
    }
  }
}
