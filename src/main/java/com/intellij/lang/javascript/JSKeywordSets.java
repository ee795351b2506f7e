/*
 * Defines the keyword and name token sets used by the JavaScript, ECMAScript 6, TypeScript, Flow
 * and ActionScript support as static interface constants. Base sets list each dialect's reserved,
 * strict or contextual words. Later constants combine them with TokenSet.orSet and subtract with
 * TokenSet.andNot, so each derived set depends on the ones declared above it. Several constants
 * are plain aliases of one TokenSet instance rather than separate sets.
 */
package com.intellij.lang.javascript;

import com.intellij.psi.tree.TokenSet;

public interface JSKeywordSets {
  /**
   * Words that the JS identifier set below removes, so a token here is never accepted where
   * JS_IDENTIFIER_TOKENS_SET is checked; true, false and null sit here alongside statement
   * keywords.
   */
  TokenSet JS_RESERVED_WORDS = TokenSet.create(
    JSTokenTypes.BREAK_KEYWORD,
    JSTokenTypes.CASE_KEYWORD,
    JSTokenTypes.CATCH_KEYWORD,
    JSTokenTypes.CONTINUE_KEYWORD,
    JSTokenTypes.DEBUGGER_KEYWORD,
    JSTokenTypes.DEFAULT_KEYWORD,
    JSTokenTypes.DELETE_KEYWORD,
    JSTokenTypes.DO_KEYWORD,
    JSTokenTypes.ELSE_KEYWORD,
    JSTokenTypes.FINALLY_KEYWORD,
    JSTokenTypes.FOR_KEYWORD,
    JSTokenTypes.FUNCTION_KEYWORD,
    JSTokenTypes.IF_KEYWORD,
    JSTokenTypes.IN_KEYWORD,
    JSTokenTypes.INSTANCEOF_KEYWORD,
    JSTokenTypes.NEW_KEYWORD,
    JSTokenTypes.RETURN_KEYWORD,
    JSTokenTypes.SWITCH_KEYWORD,
    JSTokenTypes.THIS_KEYWORD,
    JSTokenTypes.THROW_KEYWORD,
    JSTokenTypes.TRY_KEYWORD,
    JSTokenTypes.TYPEOF_KEYWORD,
    JSTokenTypes.VAR_KEYWORD,
    JSTokenTypes.VOID_KEYWORD,
    JSTokenTypes.WHILE_KEYWORD,
    JSTokenTypes.WITH_KEYWORD,
    JSTokenTypes.TRUE_KEYWORD,
    JSTokenTypes.FALSE_KEYWORD,
    JSTokenTypes.NULL_KEYWORD,
    JSTokenTypes.CLASS_KEYWORD,
    JSTokenTypes.CONST_KEYWORD,
    JSTokenTypes.ENUM_KEYWORD,
    JSTokenTypes.EXPORT_KEYWORD,
    JSTokenTypes.EXTENDS_KEYWORD,
    JSTokenTypes.IMPORT_KEYWORD,
    JSTokenTypes.SUPER_KEYWORD
  );

  /**
   * Contextual words that stay usable as names: they belong to IDENTIFIER_NAMES and none of them
   * is subtracted by any identifier set below.
   */
  TokenSet JS_SPECIAL_WORDS = TokenSet.create(JSTokenTypes.UNDEFINED_KEYWORD, JSTokenTypes.EACH_KEYWORD, JSTokenTypes.GET_KEYWORD, JSTokenTypes.SET_KEYWORD);
  /**
   * Words reserved only in strict code. They are not in JS_RESERVED_WORDS, so LET_KEYWORD, for
   * example, is in IDENTIFIER_NAMES, survives the andNot that builds JS_IDENTIFIER_TOKENS_SET, and
   * still counts as a JS identifier token.
   */
  TokenSet JS_STRICT_KEYWORDS = TokenSet.create(JSTokenTypes.IMPLEMENTS_KEYWORD,
                                                JSTokenTypes.INTERFACE_KEYWORD,
                                                JSTokenTypes.LET_KEYWORD,
                                                JSTokenTypes.PACKAGE_KEYWORD,
                                                JSTokenTypes.PRIVATE_KEYWORD,
                                                JSTokenTypes.PROTECTED_KEYWORD,
                                                JSTokenTypes.PUBLIC_KEYWORD,
                                                JSTokenTypes.STATIC_KEYWORD,
                                                JSTokenTypes.YIELD_KEYWORD,
                                                JSTokenTypes.AWAIT_KEYWORD);
  /**
   * TokenSet.orSet keeps a single copy of any token present in both lists.
   */
  TokenSet JS_RESERVED_AND_STRICT_KEYWORDS = TokenSet.orSet(JS_RESERVED_WORDS, JS_STRICT_KEYWORDS);

  /**
   * Same instance as JS_RESERVED_AND_STRICT_KEYWORDS, which TYPESCRIPT_RESERVED_WORDS also
   * aliases, so a change to either source list changes all three.
   */
  TokenSet ES6_RESERVED_WORDS = JS_RESERVED_AND_STRICT_KEYWORDS;
  /**
   * AWAIT_KEYWORD and YIELD_KEYWORD also appear in JS_STRICT_KEYWORDS, and FROM_KEYWORD and
   * OF_KEYWORD in TYPESCRIPT_SPECIAL_WORDS; the duplicates collapse when everything is merged into
   * IDENTIFIER_NAMES.
   */
  TokenSet ES6_SPECIAL_WORDS = TokenSet.create(
    JSTokenTypes.FROM_KEYWORD,
    JSTokenTypes.MIXIN_KEYWORD,
    JSTokenTypes.OF_KEYWORD,
    JSTokenTypes.REQUIRES_KEYWORD,
    JSTokenTypes.DECORATOR_KEYWORD,
    JSTokenTypes.ASYNC_KEYWORD,
    JSTokenTypes.AWAIT_KEYWORD,
    JSTokenTypes.YIELD_KEYWORD
  );

  TokenSet FLOW_SPECIAL_WORDS = TokenSet.create(
    JSTokenTypes.MIXED_KEYWORD,
    JSTokenTypes.MIXINS_KEYWORD,
    JSTokenTypes.OPAQUE_KEYWORD,
    JSTokenTypes.PROTO_KEYWORD
  );

  TokenSet TYPESCRIPT_SPECIAL_WORDS = TokenSet.create(JSTokenTypes.MODULE_KEYWORD,
                                                      JSTokenTypes.NAMESPACE_KEYWORD,
                                                      JSTokenTypes.DECLARE_KEYWORD,
                                                      JSTokenTypes.REQUIRE_KEYWORD,
                                                      JSTokenTypes.NUMBER_KEYWORD,
                                                      JSTokenTypes.BOOLEAN_KEYWORD,
                                                      JSTokenTypes.STRING_KEYWORD,
                                                      JSTokenTypes.ANY_KEYWORD,
                                                      JSTokenTypes.TYPE_KEYWORD,
                                                      JSTokenTypes.FROM_KEYWORD,
                                                      JSTokenTypes.AS_KEYWORD,
                                                      JSTokenTypes.OF_KEYWORD,
                                                      JSTokenTypes.SYMBOL_KEYWORD,
                                                      JSTokenTypes.BIGINT_KEYWORD,
                                                      JSTokenTypes.ABSTRACT_KEYWORD,
                                                      JSTokenTypes.READONLY_KEYWORD,
                                                      JSTokenTypes.GLOBAL_KEYWORD,
                                                      JSTokenTypes.NEVER_KEYWORD,
                                                      JSTokenTypes.OBJECT_TYPE_KEYWORD,
                                                      JSTokenTypes.KEYOF_KEYWORD,
                                                      JSTokenTypes.INFER_KEYWORD,
                                                      JSTokenTypes.UNKNOWN_KEYWORD);

  /**
   * ActionScript reserved words. Only those not also listed in AS_SYNTACTIC_WORDS are removed from
   * AS_IDENTIFIER_TOKENS_SET; NATIVE_KEYWORD appears in both lists and so remains an ActionScript
   * identifier token.
   */
  TokenSet AS_RESERVED_WORDS = TokenSet.create(JSTokenTypes.AS_KEYWORD, JSTokenTypes.BREAK_KEYWORD, JSTokenTypes.CASE_KEYWORD, JSTokenTypes.CATCH_KEYWORD, JSTokenTypes.CLASS_KEYWORD, JSTokenTypes.CONST_KEYWORD, JSTokenTypes.CONTINUE_KEYWORD, JSTokenTypes.DEFAULT_KEYWORD, JSTokenTypes.DELETE_KEYWORD, JSTokenTypes.DO_KEYWORD, JSTokenTypes.ELSE_KEYWORD, JSTokenTypes.EXTENDS_KEYWORD,
                                               JSTokenTypes.FALSE_KEYWORD, JSTokenTypes.FOR_KEYWORD, JSTokenTypes.FUNCTION_KEYWORD, JSTokenTypes.IF_KEYWORD, JSTokenTypes.IMPLEMENTS_KEYWORD, JSTokenTypes.IMPORT_KEYWORD, JSTokenTypes.IN_KEYWORD, JSTokenTypes.INSTANCEOF_KEYWORD, JSTokenTypes.INTERFACE_KEYWORD, JSTokenTypes.INTERNAL_KEYWORD, JSTokenTypes.IS_KEYWORD, JSTokenTypes.NATIVE_KEYWORD,
                                               JSTokenTypes.NEW_KEYWORD, JSTokenTypes.NULL_KEYWORD, JSTokenTypes.PACKAGE_KEYWORD, JSTokenTypes.PRIVATE_KEYWORD, JSTokenTypes.PROTECTED_KEYWORD, JSTokenTypes.PUBLIC_KEYWORD, JSTokenTypes.RETURN_KEYWORD, JSTokenTypes.SUPER_KEYWORD, JSTokenTypes.SWITCH_KEYWORD, JSTokenTypes.THIS_KEYWORD, JSTokenTypes.THROW_KEYWORD,
                                               JSTokenTypes.TRUE_KEYWORD, JSTokenTypes.TRY_KEYWORD, JSTokenTypes.TYPEOF_KEYWORD, JSTokenTypes.USE_KEYWORD, JSTokenTypes.VAR_KEYWORD, JSTokenTypes.VOID_KEYWORD, JSTokenTypes.WHILE_KEYWORD, JSTokenTypes.WITH_KEYWORD);
  /**
   * Words with syntactic meaning in ActionScript that remain valid names there. DEBUGGER_KEYWORD,
   * ENUM_KEYWORD and EXPORT_KEYWORD are also in JS_RESERVED_WORDS, so they are excluded from the
   * JS identifier set but kept in the ActionScript one.
   */
  TokenSet AS_SYNTACTIC_WORDS = TokenSet.create(JSTokenTypes.EACH_KEYWORD, JSTokenTypes.GET_KEYWORD, JSTokenTypes.SET_KEYWORD, JSTokenTypes.NAMESPACE_KEYWORD, JSTokenTypes.INCLUDE_KEYWORD, JSTokenTypes.DYNAMIC_KEYWORD, JSTokenTypes.FINAL_KEYWORD, JSTokenTypes.NATIVE_KEYWORD, JSTokenTypes.OVERRIDE_KEYWORD, JSTokenTypes.STATIC_KEYWORD,
                                                JSTokenTypes.BOOLEAN_KEYWORD, JSTokenTypes.DEBUGGER_KEYWORD, JSTokenTypes.ENUM_KEYWORD, JSTokenTypes.EXPORT_KEYWORD, JSTokenTypes.VIRTUAL_KEYWORD);

  TokenSet AS_SPECIAL_WORDS = TokenSet.create(JSTokenTypes.INT_KEYWORD, JSTokenTypes.UINT_KEYWORD, JSTokenTypes.GOTO_KEYWORD

  );

  /**
   * Full ActionScript keyword list, reserved and syntactic together.
   */
  TokenSet AS_KEYWORDS = TokenSet.orSet(AS_RESERVED_WORDS, AS_SYNTACTIC_WORDS);

  /**
   * Every token that can be spelled as a name in any dialect: plain identifiers, the
   * JSTokenTypes.MODIFIERS set and all word lists above, reserved ones included. Interface fields
   * are initialized in declaration order and Java rejects forward references in these
   * initializers, so every set combined here must be declared above.
   */
  TokenSet IDENTIFIER_NAMES =
    TokenSet.orSet(TokenSet.create(JSTokenTypes.IDENTIFIER, JSTokenTypes.GWT_FIELD_OR_METHOD), JSTokenTypes.MODIFIERS,
                   JS_RESERVED_WORDS,
                   JS_SPECIAL_WORDS,
                   JS_STRICT_KEYWORDS,
                   AS_RESERVED_WORDS,
                   AS_SYNTACTIC_WORDS,
                   AS_SPECIAL_WORDS,
                   TYPESCRIPT_SPECIAL_WORDS,
                   ES6_RESERVED_WORDS,
                   ES6_SPECIAL_WORDS,
                   FLOW_SPECIAL_WORDS);

  /**
   * All names minus JS_RESERVED_WORDS; strict-mode words and contextual words such as GET_KEYWORD
   * stay in.
   */
  TokenSet JS_IDENTIFIER_TOKENS_SET = TokenSet.andNot(IDENTIFIER_NAMES, JS_RESERVED_WORDS);
  /**
   * Same instance as the JS set, so it removes only JS_RESERVED_WORDS, not the strict keywords
   * that ES6_RESERVED_WORDS adds.
   */
  TokenSet ES6_IDENTIFIER_TOKENS_SET = JS_IDENTIFIER_TOKENS_SET;
  /**
   * The inner andNot yields the ActionScript reserved words that are not syntactic words, and only
   * those leave IDENTIFIER_NAMES: BREAK_KEYWORD is dropped, while NATIVE_KEYWORD, listed in both,
   * is kept.
   */
  TokenSet AS_IDENTIFIER_TOKENS_SET = TokenSet.andNot(IDENTIFIER_NAMES, TokenSet.andNot(AS_RESERVED_WORDS, AS_SYNTACTIC_WORDS));
  /**
   * Union of the JS identifier set with GWT_FIELD_OR_METHOD.
   */
  TokenSet GWT_IDENTIFIER_TOKENS_SET = TokenSet.orSet(JS_IDENTIFIER_TOKENS_SET, TokenSet.create(JSTokenTypes.GWT_FIELD_OR_METHOD));

  /**
   * Same instance as JS_IDENTIFIER_TOKENS_SET, so TypeScript identifiers exclude only
   * JS_RESERVED_WORDS.
   */
  TokenSet TS_IDENTIFIERS_TOKENS_SET = JS_IDENTIFIER_TOKENS_SET;


  /**
   * Literal tokens that may name a property, such as the 1 and "a" in { 1: x, "a": y }, but are
   * not identifier names.
   */
  TokenSet NON_IDENTIFIER_PROPERTY_NAMES = TokenSet.create(JSTokenTypes.NUMERIC_LITERAL, JSTokenTypes.STRING_LITERAL);
  /**
   * Any identifier-like word, reserved or not, plus those two literal kinds.
   */
  TokenSet PROPERTY_NAMES = TokenSet.orSet(IDENTIFIER_NAMES, NON_IDENTIFIER_PROPERTY_NAMES);

  TokenSet MODULES = TokenSet.create(JSTokenTypes.MODULE_KEYWORD, JSTokenTypes.NAMESPACE_KEYWORD);
  TokenSet MODULES_AND_GLOBAL_KEYWORDS = TokenSet.create(JSTokenTypes.MODULE_KEYWORD, JSTokenTypes.NAMESPACE_KEYWORD, JSTokenTypes.GLOBAL_KEYWORD);
  TokenSet TYPESCRIPT_RESERVED_WORDS = JS_RESERVED_AND_STRICT_KEYWORDS;

  /**
   * Type-name tokens across dialects: INT_KEYWORD and UINT_KEYWORD also belong to
   * AS_SPECIAL_WORDS, nine others to TYPESCRIPT_SPECIAL_WORDS, VOID_KEYWORD and NULL_KEYWORD to
   * JS_RESERVED_WORDS, and UNDEFINED_KEYWORD to JS_SPECIAL_WORDS.
   */
  TokenSet PRIMITIVE_TYPES = TokenSet.create(JSTokenTypes.INT_KEYWORD,
                                             JSTokenTypes.UINT_KEYWORD,
                                             JSTokenTypes.VOID_KEYWORD,
                                             JSTokenTypes.ANY_IDENTIFIER,
                                             JSTokenTypes.STRING_KEYWORD,
                                             JSTokenTypes.BOOLEAN_KEYWORD,
                                             JSTokenTypes.ANY_KEYWORD,
                                             JSTokenTypes.NUMBER_KEYWORD,
                                             JSTokenTypes.SYMBOL_KEYWORD,
                                             JSTokenTypes.BIGINT_KEYWORD,
                                             JSTokenTypes.NULL_KEYWORD,
                                             JSTokenTypes.UNDEFINED_KEYWORD,
                                             JSTokenTypes.NEVER_KEYWORD,
                                             JSTokenTypes.OBJECT_TYPE_KEYWORD,
                                             JSTokenTypes.UNKNOWN_KEYWORD);

  /**
   * Deprecated alias holding the same instance as AS_IDENTIFIER_TOKENS_SET, not the JS one.
   */
  @Deprecated
  TokenSet IDENTIFIER_TOKENS_SET = AS_IDENTIFIER_TOKENS_SET;
}
