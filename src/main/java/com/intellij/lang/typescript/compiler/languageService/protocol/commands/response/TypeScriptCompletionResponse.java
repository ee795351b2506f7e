/*
 * Completion response types. The body holds one detail record per completion entry, and every
 * field of that record may be null. The two nested interfaces hold string constants for comparing
 * an entry's kind and kindModifiers. The symbol display parts reuse TypeScriptSymbolDisplayPart,
 * so its text and kind pairs render signatures and documentation.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands.response;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceResponse;

import org.jetbrains.annotations.Nullable;

public class TypeScriptCompletionResponse implements JSLanguageServiceResponse {
  public CompletionEntryDetail[] body;

  /**
   * One completion candidate. Callers must null-check each field, including the display part
   * arrays, before reading it.
   */
  public static class CompletionEntryDetail {
    @Nullable
    public String kind;

    @Nullable
    public String kindModifiers;

    @Nullable
    public String sortText;

    @Nullable
    public String name;

    @Nullable
    public TypeScriptSymbolDisplayPart[] displayParts;

    @Nullable
    public TypeScriptSymbolDisplayPart[] documentation;
  }

  /**
   * Values to compare against kindModifiers. Both staticMember and _static equal "static", so a
   * test against either one matches the same modifier. The none constant is the empty string.
   */
  public interface KindModifier {
    String none = "";
    String staticMember = "static";
    String privateMember = "private";
    String protectedMember = "protected";
    String publicMember = "public";
    String exported = "export";
    String ambient = "declare";
    String _static = "static";
    String readonly = "readonly";
  }

  /**
   * Values to compare against kind. Some values contain a space, such as "local var" and "type
   * parameter", so they must be compared as whole strings.
   */
  public interface Kind {
    String unknown = "";
    String keyword = "keyword";
    String script = "script";
    String module = "module";
    String _class = "class";
    String _interface = "interface";
    String _type = "type";
    String _enum = "enum";
    String variable = "var";
    String localVariable = "local var";
    String function = "function";
    String localFunction = "local function";
    String memberFunction = "method";
    String memberGetAccessor = "getter";
    String memberSetAccessor = "setter";
    String memberVariable = "property";
    String constructorImplementation = "constructor";
    String callSignature = "call";
    String indexSignature = "index";
    String constructSignature = "construct";
    String parameter = "parameter";
    String typeParameter = "type parameter";
    String primitiveType = "primitive type";
    String label = "label";
    String alias = "alias";
    String _const = "const";
    String let = "let";
    String warning = "warning";
  }
}
