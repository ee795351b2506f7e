/*
 * Gives TypeScript its own colour keys for keywords and declarations, each falling back to the
 * matching JavaScript key. getMappedKey swaps a JavaScript key for its TypeScript twin through a
 * fixed table, and any other key passes through unchanged. Keywords always come from the
 * TypeScript reserved word set.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.dialects.ECMA6SyntaxHighlighterFactory;
import com.intellij.lang.javascript.dialects.TypeScriptLanguageDialect;
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.tree.TokenSet;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import static com.intellij.openapi.editor.colors.TextAttributesKey.createTextAttributesKey;

/**
 * Highlighting of TypeScript: ECMAScript 6 highlighting with TypeScript's own colour keys for
 * declarations, so that they can be set apart from JavaScript's.
 */
public class TypeScriptHighlighter extends ECMA6SyntaxHighlighterFactory.ECMA6SyntaxHighlighter {
  /**
   * Falls back to the JavaScript keyword key, so TypeScript keywords follow the JavaScript colour
   * until a scheme sets TS.KEYWORD.
   */
  public static final TextAttributesKey TS_KEYWORD = createTextAttributesKey("TS.KEYWORD", JS_KEYWORD);
  public static final TextAttributesKey TS_LOCAL_VARIABLE = createTextAttributesKey("TS.LOCAL_VARIABLE", JS_LOCAL_VARIABLE);
  public static final TextAttributesKey TS_GLOBAL_VARIABLE = createTextAttributesKey("TS.GLOBAL_VARIABLE", JS_GLOBAL_VARIABLE);
  public static final TextAttributesKey TS_PARAMETER = createTextAttributesKey("TS.PARAMETER", JS_PARAMETER);
  public static final TextAttributesKey TS_INSTANCE_MEMBER_VARIABLE =
    createTextAttributesKey("TS.INSTANCE_MEMBER_VARIABLE", JS_INSTANCE_MEMBER_VARIABLE);
  public static final TextAttributesKey TS_INSTANCE_MEMBER_FUNCTION =
    createTextAttributesKey("TS.INSTANCE_MEMBER_FUNCTION", JS_INSTANCE_MEMBER_FUNCTION);
  public static final TextAttributesKey TS_CLASS = createTextAttributesKey("TS.CLASS", JS_CLASS);
  /**
   * Module names, type parameters and type guards have no JavaScript twin. They fall back directly
   * to default colours and are not in the mapping table.
   */
  public static final TextAttributesKey TS_MODULE_NAME = createTextAttributesKey("TS.MODULE_NAME", DefaultLanguageHighlighterColors.CLASS_NAME);
  public static final TextAttributesKey TS_TYPE_PARAMETER = createTextAttributesKey("TS.TYPE_PARAMETER", DefaultLanguageHighlighterColors.PARAMETER);
  /**
   * The type an expression is narrowed to by a type guard.
   */
  public static final TextAttributesKey TS_TYPE_GUARD = createTextAttributesKey("TS.TYPE_GUARD", DefaultLanguageHighlighterColors.IDENTIFIER);

  /**
   * Filled once in the static initializer and only read afterwards.
   */
  private static final Map<TextAttributesKey, TextAttributesKey> JS_TO_TS = new HashMap<>();

  static {
    // Only seven JavaScript keys are mapped. String, number and other token keys, as well as the
    // global function key, keep their JavaScript key.
    JS_TO_TS.put(JS_KEYWORD, TS_KEYWORD);
    JS_TO_TS.put(JS_LOCAL_VARIABLE, TS_LOCAL_VARIABLE);
    JS_TO_TS.put(JS_GLOBAL_VARIABLE, TS_GLOBAL_VARIABLE);
    JS_TO_TS.put(JS_PARAMETER, TS_PARAMETER);
    JS_TO_TS.put(JS_INSTANCE_MEMBER_VARIABLE, TS_INSTANCE_MEMBER_VARIABLE);
    JS_TO_TS.put(JS_INSTANCE_MEMBER_FUNCTION, TS_INSTANCE_MEMBER_FUNCTION);
    JS_TO_TS.put(JS_CLASS, TS_CLASS);
  }

  public TypeScriptHighlighter(boolean skipKeywordHighlights) {
    // Defaults to the TypeScript dialect options.
    this(TypeScriptLanguageDialect.DIALECT_OPTION_HOLDER, skipKeywordHighlights);
  }

  public TypeScriptHighlighter(@NotNull DialectOptionHolder optionsHolder, boolean skipKeywordHighlights) {
    super(optionsHolder, skipKeywordHighlights);
  }

  @Override
  @NotNull
  public TokenSet getKeywords() {
    // This set is used whatever options holder was passed to the constructor.
    return JSKeywordSets.TYPESCRIPT_RESERVED_WORDS;
  }

  @Override
  @NotNull
  public TextAttributesKey getMappedKey(@NotNull TextAttributesKey original) {
    // For example, JS_PARAMETER maps to TS_PARAMETER, while JS_STRING has no entry and is returned
    // as it is.
    TextAttributesKey mapped = JS_TO_TS.get(original);
    return mapped != null ? mapped : original;
  }
}
