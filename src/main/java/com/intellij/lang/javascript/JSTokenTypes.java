/*
 * Declares one shared constant per token kind, then builds named TokenSets from those constants,
 * so other code tests a token by identity or by set membership rather than by its text. Java
 * initializes interface fields in textual order and rejects forward references by simple name, so
 * every set must stay below the constants it names. A set built with TokenSet.orSet, such as
 * MODIFIERS or ASSIGNMENT_OPERATIONS, holds the union of its parts. Changing which set a token
 * belongs to changes every check that tests that set, not just one parser or highlighter.
 */
package com.intellij.lang.javascript;

import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.xml.XmlTokenType;

/**
 * Token types produced by the JavaScript lexer for every dialect, with the token sets the parsers,
 * highlighters and editor handlers test against. Keywords are JSKeywordElementType instances, all
 * other tokens plain JSElementType instances, except whitespace and bad characters (the platform's
 * own types) and the XML tokens the tag parser compares with the platform's XML token types.
 */
public interface JSTokenTypes {
  /**
   * These are the same instances as the platform's types, so a test such as token ==
   * TokenType.WHITE_SPACE holds for JavaScript whitespace too, and COMMENTS_AND_WHITESPACES
   * contains this alias rather than a separate JavaScript type.
   */
  IElementType WHITE_SPACE = TokenType.WHITE_SPACE;
  IElementType BAD_CHARACTER = TokenType.BAD_CHARACTER;

  IElementType IDENTIFIER = new JSElementType("IDENTIFIER");
  /**
   * "*" used as a name or type in ActionScript, e.g. "var x:*" or "ns::*".
   */
  IElementType ANY_IDENTIFIER = new JSElementType("ANY_IDENTIFIER");
  /**
   * A GWT native-method reference such as "@com.foo.Bar::method(I)".
   */
  IElementType GWT_FIELD_OR_METHOD = new JSElementType("GWT_FIELD_OR_METHOD");

  // literals
  IElementType NUMERIC_LITERAL = new JSElementType("NUMERIC_LITERAL");
  /**
   * STRING_LITERAL and its single-quote counterpart are distinct types, so code that means either
   * one should test STRING_LITERALS instead of comparing with one of them.
   */
  IElementType STRING_LITERAL = new JSElementType("STRING_LITERAL");
  IElementType SINGLE_QUOTE_STRING_LITERAL = new JSElementType("SINGLE_QUOTE_STRING_LITERAL");
  /**
   * A piece of a string literal; the lexer adapter joins it with the following piece into one
   * STRING_LITERAL.
   */
  IElementType STRING_LITERAL_PART = new JSElementType("STRING_LITERAL_PART");
  /**
   * This token is in LITERALS and also in the dialect provider's SKIP_WORDS_SCAN_SET, so it counts
   * as a literal while its text is kept out of the word scan.
   */
  IElementType REGEXP_LITERAL = new JSElementType("REGEXP_LITERAL");
  /**
   * Text between the backquotes and substitutions of a template string.
   */
  IElementType STRING_TEMPLATE_PART = new JSElementType("STRING_TEMPLATE_PART");
  /**
   * A Nashorn "here document", from "<<MARKER" up to the line holding the closing marker.
   */
  IElementType HEREDOC_BODY = new JSElementType("HEREDOC_BODY");

  // keywords of JavaScript
  IElementType BREAK_KEYWORD = new JSKeywordElementType("break");
  IElementType CASE_KEYWORD = new JSKeywordElementType("case");
  IElementType CATCH_KEYWORD = new JSKeywordElementType("catch");
  IElementType CONST_KEYWORD = new JSKeywordElementType("const");
  IElementType CONTINUE_KEYWORD = new JSKeywordElementType("continue");
  IElementType DEBUGGER_KEYWORD = new JSKeywordElementType("debugger");
  IElementType DEFAULT_KEYWORD = new JSKeywordElementType("default");
  IElementType DELETE_KEYWORD = new JSKeywordElementType("delete");
  IElementType DO_KEYWORD = new JSKeywordElementType("do");
  IElementType ELSE_KEYWORD = new JSKeywordElementType("else");
  IElementType FINALLY_KEYWORD = new JSKeywordElementType("finally");
  IElementType FOR_KEYWORD = new JSKeywordElementType("for");
  IElementType FUNCTION_KEYWORD = new JSKeywordElementType("function");
  IElementType IF_KEYWORD = new JSKeywordElementType("if");
  IElementType IN_KEYWORD = new JSKeywordElementType("in");
  IElementType INSTANCEOF_KEYWORD = new JSKeywordElementType("instanceof");
  IElementType NEW_KEYWORD = new JSKeywordElementType("new");
  IElementType RETURN_KEYWORD = new JSKeywordElementType("return");
  IElementType SWITCH_KEYWORD = new JSKeywordElementType("switch");
  IElementType THIS_KEYWORD = new JSKeywordElementType("this");
  IElementType THROW_KEYWORD = new JSKeywordElementType("throw");
  IElementType TRY_KEYWORD = new JSKeywordElementType("try");
  IElementType TYPEOF_KEYWORD = new JSKeywordElementType("typeof");
  IElementType VAR_KEYWORD = new JSKeywordElementType("var");
  IElementType VOID_KEYWORD = new JSKeywordElementType("void");
  IElementType WHILE_KEYWORD = new JSKeywordElementType("while");
  IElementType WITH_KEYWORD = new JSKeywordElementType("with");
  IElementType TRUE_KEYWORD = new JSKeywordElementType("true");
  IElementType FALSE_KEYWORD = new JSKeywordElementType("false");
  IElementType NULL_KEYWORD = new JSKeywordElementType("null");
  IElementType UNDEFINED_KEYWORD = new JSKeywordElementType("undefined");
  IElementType CLASS_KEYWORD = new JSKeywordElementType("class");
  IElementType ENUM_KEYWORD = new JSKeywordElementType("enum");
  IElementType EXPORT_KEYWORD = new JSKeywordElementType("export");
  IElementType EXTENDS_KEYWORD = new JSKeywordElementType("extends");
  IElementType IMPORT_KEYWORD = new JSKeywordElementType("import");
  IElementType SUPER_KEYWORD = new JSKeywordElementType("super");
  IElementType EACH_KEYWORD = new JSKeywordElementType("each");
  IElementType GET_KEYWORD = new JSKeywordElementType("get");
  IElementType SET_KEYWORD = new JSKeywordElementType("set");

  // strict mode and ECMAScript 6 words
  IElementType IMPLEMENTS_KEYWORD = new JSKeywordElementType("implements");
  IElementType INTERFACE_KEYWORD = new JSKeywordElementType("interface");
  IElementType LET_KEYWORD = new JSKeywordElementType("let");
  IElementType PACKAGE_KEYWORD = new JSKeywordElementType("package");
  IElementType PRIVATE_KEYWORD = new JSKeywordElementType("private");
  IElementType PROTECTED_KEYWORD = new JSKeywordElementType("protected");
  IElementType PUBLIC_KEYWORD = new JSKeywordElementType("public");
  IElementType STATIC_KEYWORD = new JSKeywordElementType("static");
  IElementType YIELD_KEYWORD = new JSKeywordElementType("yield");
  IElementType AWAIT_KEYWORD = new JSKeywordElementType("await");
  IElementType ASYNC_KEYWORD = new JSKeywordElementType("async");
  IElementType FROM_KEYWORD = new JSKeywordElementType("from");
  IElementType OF_KEYWORD = new JSKeywordElementType("of");
  IElementType MIXIN_KEYWORD = new JSKeywordElementType("mixin");
  IElementType REQUIRES_KEYWORD = new JSKeywordElementType("requires");
  IElementType DECORATOR_KEYWORD = new JSKeywordElementType("decorator");

  // ActionScript words
  IElementType AS_KEYWORD = new JSKeywordElementType("as");
  IElementType IS_KEYWORD = new JSKeywordElementType("is");
  IElementType INTERNAL_KEYWORD = new JSKeywordElementType("internal");
  IElementType NATIVE_KEYWORD = new JSKeywordElementType("native");
  IElementType USE_KEYWORD = new JSKeywordElementType("use");
  IElementType NAMESPACE_KEYWORD = new JSKeywordElementType("namespace");
  IElementType INCLUDE_KEYWORD = new JSKeywordElementType("include");
  IElementType DYNAMIC_KEYWORD = new JSKeywordElementType("dynamic");
  IElementType FINAL_KEYWORD = new JSKeywordElementType("final");
  IElementType OVERRIDE_KEYWORD = new JSKeywordElementType("override");
  IElementType VIRTUAL_KEYWORD = new JSKeywordElementType("virtual");
  IElementType INT_KEYWORD = new JSKeywordElementType("int");
  IElementType UINT_KEYWORD = new JSKeywordElementType("uint");
  IElementType GOTO_KEYWORD = new JSKeywordElementType("goto");

  // TypeScript words
  IElementType MODULE_KEYWORD = new JSKeywordElementType("module");
  IElementType DECLARE_KEYWORD = new JSKeywordElementType("declare");
  IElementType REQUIRE_KEYWORD = new JSKeywordElementType("require");
  IElementType NUMBER_KEYWORD = new JSKeywordElementType("number");
  IElementType BOOLEAN_KEYWORD = new JSKeywordElementType("boolean");
  IElementType STRING_KEYWORD = new JSKeywordElementType("string");
  IElementType ANY_KEYWORD = new JSKeywordElementType("any");
  IElementType TYPE_KEYWORD = new JSKeywordElementType("type");
  IElementType SYMBOL_KEYWORD = new JSKeywordElementType("symbol");
  IElementType BIGINT_KEYWORD = new JSKeywordElementType("bigint");
  IElementType ABSTRACT_KEYWORD = new JSKeywordElementType("abstract");
  IElementType READONLY_KEYWORD = new JSKeywordElementType("readonly");
  IElementType GLOBAL_KEYWORD = new JSKeywordElementType("global");
  IElementType NEVER_KEYWORD = new JSKeywordElementType("never");
  /**
   * Here the debug name is given explicitly. The one-argument constructor would derive "object" to
   * OBJECT + _KEYWORD = OBJECT_KEYWORD, while this constant is named OBJECT_TYPE_KEYWORD; the
   * keyword text stays "object".
   */
  IElementType OBJECT_TYPE_KEYWORD = new JSKeywordElementType("object", "OBJECT_TYPE_KEYWORD");
  IElementType KEYOF_KEYWORD = new JSKeywordElementType("keyof");
  IElementType INFER_KEYWORD = new JSKeywordElementType("infer");
  IElementType UNKNOWN_KEYWORD = new JSKeywordElementType("unknown");

  // Flow words
  IElementType MIXED_KEYWORD = new JSKeywordElementType("mixed");
  IElementType MIXINS_KEYWORD = new JSKeywordElementType("mixins");
  IElementType OPAQUE_KEYWORD = new JSKeywordElementType("opaque");
  IElementType PROTO_KEYWORD = new JSKeywordElementType("proto");

  // punctuators
  IElementType DOT = new JSElementType("DOT"); // .
  IElementType DOT_DOT = new JSElementType("DOT_DOT"); // ..
  IElementType DOT_DOT_DOT = new JSElementType("DOT_DOT_DOT"); // ...
  IElementType COMMA = new JSElementType("COMMA"); // ,
  IElementType SEMICOLON = new JSElementType("SEMICOLON"); // ;
  IElementType COLON = new JSElementType("COLON"); // :
  IElementType COLON_COLON = new JSElementType("COLON_COLON"); // ::
  IElementType LBRACE = new JSElementType("LBRACE"); // {
  IElementType RBRACE = new JSElementType("RBRACE"); // }
  IElementType LPAR = new JSElementType("LPAR"); // (
  IElementType RPAR = new JSElementType("RPAR"); // )
  IElementType LBRACKET = new JSElementType("LBRACKET"); // [
  IElementType RBRACKET = new JSElementType("RBRACKET"); // ]
  /**
   * These two-character tokens are distinct from LBRACE and OR, so a check for LBRACE alone does
   * not match "{|", and a check for RBRACE does not match "|}".
   */
  IElementType LBRACE_OR = new JSElementType("LBRACE_OR"); // {|
  IElementType OR_RBRACE = new JSElementType("OR_RBRACE"); // |}
  IElementType QUEST = new JSElementType("QUEST"); // ?
  IElementType ELVIS = new JSElementType("ELVIS"); // ?.
  IElementType QUEST_QUEST = new JSElementType("QUEST_QUEST"); // ??
  IElementType AT = new JSElementType("AT"); // @
  IElementType SHARP = new JSElementType("SHARP"); // #
  IElementType BACKQUOTE = new JSElementType("BACKQUOTE"); // `
  IElementType DOLLAR = new JSElementType("DOLLAR"); // $ of a template substitution
  /**
   * ".<" that opens an ActionScript type argument, as in "Vector.<int>".
   */
  IElementType GENERIC_SIGNATURE_START = new JSElementType("GENERIC_SIGNATURE_START");
  /**
   * EQGT is the only member of ARROWS, and OPERATIONS includes it as well.
   */
  IElementType EQGT = new JSElementType("EQGT"); // =>

  // operators
  IElementType LT = new JSElementType("LT"); // <
  /**
   * LT and GT are the JavaScript comparison tokens. The "<" and ">" of XML literals are the
   * separate types XML_START_TAG_START and XML_TAG_END, so a test against LT or GT does not match
   * those tag tokens.
   */
  IElementType GT = new JSElementType("GT"); // >
  IElementType LE = new JSElementType("LE"); // <=
  IElementType GE = new JSElementType("GE"); // >=
  IElementType EQEQ = new JSElementType("EQEQ"); // ==
  IElementType NE = new JSElementType("NE"); // !=
  IElementType EQEQEQ = new JSElementType("EQEQEQ"); // ===
  IElementType NEQEQ = new JSElementType("NEQEQ"); // !==
  IElementType PLUS = new JSElementType("PLUS"); // +
  IElementType MINUS = new JSElementType("MINUS"); // -
  /**
   * MULTMULT is left out of ASSOC_OPERATIONS because regrouping "**" changes the result: 2 ** 3 **
   * 2 is 2 ** 9 = 512, while (2 ** 3) ** 2 is 8 ** 2 = 64.
   */
  IElementType MULT = new JSElementType("MULT"); // *
  IElementType MULTMULT = new JSElementType("MULTMULT"); // **
  IElementType DIV = new JSElementType("DIV"); // /
  IElementType PERC = new JSElementType("PERC"); // %
  IElementType PLUSPLUS = new JSElementType("PLUSPLUS"); // ++
  IElementType MINUSMINUS = new JSElementType("MINUSMINUS"); // --
  IElementType LTLT = new JSElementType("LTLT"); // <<
  /**
   * The three shifts form SHIFT_OPERATIONS, which ARITHMETIC_OPERATIONS does not include.
   */
  IElementType GTGT = new JSElementType("GTGT"); // >>
  IElementType GTGTGT = new JSElementType("GTGTGT"); // >>>
  IElementType AND = new JSElementType("AND"); // &
  IElementType OR = new JSElementType("OR"); // |
  IElementType XOR = new JSElementType("XOR"); // ^
  IElementType EXCL = new JSElementType("EXCL"); // !
  IElementType TILDE = new JSElementType("TILDE"); // ~
  IElementType ANDAND = new JSElementType("ANDAND"); // &&
  IElementType OROR = new JSElementType("OROR"); // ||
  /**
   * The pipeline operator "|>".
   */
  IElementType PIPE = new JSElementType("PIPE");

  // assignments
  IElementType EQ = new JSElementType("EQ"); // =
  IElementType PLUSEQ = new JSElementType("PLUSEQ"); // +=
  IElementType MINUSEQ = new JSElementType("MINUSEQ"); // -=
  IElementType MULTEQ = new JSElementType("MULTEQ"); // *=
  IElementType MULTMULTEQ = new JSElementType("MULTMULTEQ"); // **=
  IElementType DIVEQ = new JSElementType("DIVEQ"); // /=
  IElementType PERCEQ = new JSElementType("PERCEQ"); // %=
  IElementType LTLTEQ = new JSElementType("LTLTEQ"); // <<=
  IElementType GTGTEQ = new JSElementType("GTGTEQ"); // >>=
  IElementType GTGTGTEQ = new JSElementType("GTGTGTEQ"); // >>>=
  IElementType ANDEQ = new JSElementType("ANDEQ"); // &=
  IElementType OREQ = new JSElementType("OREQ"); // |=
  IElementType XOREQ = new JSElementType("XOREQ"); // ^=
  IElementType ANDANDEQ = new JSElementType("ANDANDEQ"); // &&=
  IElementType OROREQ = new JSElementType("OROREQ"); // ||=
  IElementType QUEST_QUEST_EQ = new JSElementType("QUEST_QUEST_EQ"); // ??=

  // comments
  IElementType END_OF_LINE_COMMENT = new JSElementType("END_OF_LINE_COMMENT");
  IElementType C_STYLE_COMMENT = new JSElementType("C_STYLE_COMMENT");
  /**
   * Markup wrapping of script in a page: "<!--", "-->", "<![CDATA[" and "]]>".
   */
  IElementType XML_STYLE_COMMENT = new JSElementType("XML_STYLE_COMMENT");

  // XML literals (E4X and JSX); the tag parser reads most of them as the platform's XML tokens
  IElementType XML_START_TAG_START = XmlTokenType.XML_START_TAG_START; // <
  IElementType XML_END_TAG_START = XmlTokenType.XML_END_TAG_START; // </
  IElementType XML_TAG_END = XmlTokenType.XML_TAG_END; // >
  /**
   * This constant is named differently from the platform constant it aliases,
   * XML_EMPTY_ELEMENT_END. Likewise XML_ATTR_EQUAL is XML_EQ and XML_ATTR_VALUE is
   * XML_ATTRIBUTE_VALUE_TOKEN, so search for both names when tracing one of these tokens.
   */
  IElementType XML_EMPTY_TAG_END = XmlTokenType.XML_EMPTY_ELEMENT_END; // />
  IElementType XML_TAG_NAME = XmlTokenType.XML_TAG_NAME;
  IElementType XML_NAME = XmlTokenType.XML_NAME;
  IElementType XML_ATTR_EQUAL = XmlTokenType.XML_EQ;
  IElementType XML_ATTR_VALUE_START = XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER;
  IElementType XML_ATTR_VALUE = XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN;
  IElementType XML_ATTR_VALUE_END = XmlTokenType.XML_ATTRIBUTE_VALUE_END_DELIMITER;
  /**
   * From here on the XML constants are new JavaScript types, unlike the aliases above, so none of
   * them equals any platform XML type.
   */
  IElementType XML_START_TAG_LIST = new JSElementType("XML_START_TAG_LIST"); // <>
  IElementType XML_END_TAG_LIST = new JSElementType("XML_END_TAG_LIST"); // </>
  IElementType XML_TAG_CONTENT = new JSElementType("XML_TAG_CONTENT");
  IElementType XML_ENTITY_REF = new JSElementType("XML_ENTITY_REF");
  /**
   * The brace that opens script inside a tag or its content, as in "<a b={x}>{y}</a>".
   */
  IElementType XML_JS_SCRIPT_START = new JSElementType("XML_JS_SCRIPT_START");
  IElementType XML_JS_SCRIPT_END = new JSElementType("XML_JS_SCRIPT_END");
  /**
   * Script text between markup wrapping, produced by the stripping lexer of embedded script.
   */
  IElementType XML_JS_TEXT = new JSElementType("XML_JS_TEXT");

  /**
   * This one-element set is for calls that take a TokenSet rather than a single type.
   */
  TokenSet XML_JS_TEXT_SET = TokenSet.create(XML_JS_TEXT);

  /**
   * The set holds every XML constant above plus XML_STYLE_COMMENT, which is therefore both an XML
   * token and a member of COMMENTS. XML_JS_TEXT is not included.
   */
  TokenSet XML_TOKENS = TokenSet.create(XML_START_TAG_START, XML_END_TAG_START, XML_TAG_END, XML_EMPTY_TAG_END, XML_TAG_NAME,
                                        XML_NAME, XML_ATTR_EQUAL, XML_ATTR_VALUE_START, XML_ATTR_VALUE, XML_ATTR_VALUE_END,
                                        XML_START_TAG_LIST, XML_END_TAG_LIST, XML_TAG_CONTENT, XML_ENTITY_REF,
                                        XML_JS_SCRIPT_START, XML_JS_SCRIPT_END, XML_STYLE_COMMENT);

  // token sets
  TokenSet STRING_LITERALS = TokenSet.create(STRING_LITERAL, SINGLE_QUOTE_STRING_LITERAL);
  /**
   * Boolean keywords are kept apart from LITERALS, which holds only string, numeric and regular
   * expression tokens. null, undefined and template parts are in neither set.
   */
  TokenSet BOOLEAN_LITERALS = TokenSet.create(TRUE_KEYWORD, FALSE_KEYWORD);
  TokenSet LITERALS = TokenSet.create(STRING_LITERAL, SINGLE_QUOTE_STRING_LITERAL, NUMERIC_LITERAL, REGEXP_LITERAL);

  TokenSet ARROWS = TokenSet.create(EQGT);
  TokenSet GET_SET = TokenSet.create(GET_KEYWORD, SET_KEYWORD);
  /**
   * "var", "const" and "let" are grouped here only; none of the three is in MODIFIERS.
   */
  TokenSet VAR_MODIFIERS = TokenSet.create(VAR_KEYWORD, CONST_KEYWORD, LET_KEYWORD);
  /**
   * ACCESS_MODIFIERS includes the ActionScript word "internal" alongside public, private and
   * protected.
   */
  TokenSet ACCESS_MODIFIERS = TokenSet.create(PUBLIC_KEYWORD, PRIVATE_KEYWORD, PROTECTED_KEYWORD, INTERNAL_KEYWORD);
  /**
   * MODIFIERS joins the four access modifiers with eleven more keywords, fifteen in all. It takes
   * in "export", "declare" and "async", so a test against it accepts those words as modifiers too.
   */
  TokenSet MODIFIERS = TokenSet.orSet(ACCESS_MODIFIERS, TokenSet.create(STATIC_KEYWORD, FINAL_KEYWORD, DYNAMIC_KEYWORD,
                                                                        NATIVE_KEYWORD, OVERRIDE_KEYWORD, VIRTUAL_KEYWORD,
                                                                        ABSTRACT_KEYWORD, READONLY_KEYWORD, EXPORT_KEYWORD,
                                                                        DECLARE_KEYWORD, ASYNC_KEYWORD));

  TokenSet EQUALITY_OPERATIONS = TokenSet.create(EQEQ, NE, EQEQEQ, NEQEQ);
  /**
   * This set holds two keyword tokens, "instanceof" and "in", so an operator check against it must
   * accept keyword types as well as punctuation.
   */
  TokenSet RELATIONAL_OPERATIONS = TokenSet.create(LT, GT, LE, GE, INSTANCEOF_KEYWORD, IN_KEYWORD);
  TokenSet ADDITIVE_OPERATIONS = TokenSet.create(PLUS, MINUS);
  TokenSet MULTIPLICATIVE_OPERATIONS = TokenSet.create(MULT, DIV, PERC, MULTMULT);
  TokenSet SHIFT_OPERATIONS = TokenSet.create(LTLT, GTGT, GTGTGT);
  /**
   * The union of additive and multiplicative operators: PLUS, MINUS, MULT, DIV, PERC and MULTMULT.
   * Shifts and bitwise operators stay out.
   */
  TokenSet ARITHMETIC_OPERATIONS = TokenSet.orSet(ADDITIVE_OPERATIONS, MULTIPLICATIVE_OPERATIONS);
  /**
   * PLUS and MINUS are in this set and in ADDITIVE_OPERATIONS, so set membership alone cannot tell
   * "-x" from "a - x".
   */
  TokenSet UNARY_OPERATIONS = TokenSet.create(PLUS, MINUS, PLUSPLUS, MINUSMINUS, TILDE, EXCL, TYPEOF_KEYWORD, VOID_KEYWORD,
                                              DELETE_KEYWORD);
  /**
   * Compound assignments that combine the target's old value with the operand.
   */
  TokenSet ASSIGNMENT_MODIFYING_OPERATIONS = TokenSet.create(PLUSEQ, MINUSEQ, MULTEQ, MULTMULTEQ, DIVEQ, PERCEQ, LTLTEQ, GTGTEQ,
                                                             GTGTGTEQ, ANDEQ, OREQ, XOREQ, ANDANDEQ, OROREQ, QUEST_QUEST_EQ);
  /**
   * Sixteen tokens: EQ plus the fifteen compound forms. For example, "x = y" is an assignment but
   * not a modifying one, while "x ||= y" is in both sets.
   */
  TokenSet ASSIGNMENT_OPERATIONS = TokenSet.orSet(TokenSet.create(EQ), ASSIGNMENT_MODIFYING_OPERATIONS);
  /**
   * Operators whose operands can be regrouped without changing the result.
   */
  TokenSet ASSOC_OPERATIONS = TokenSet.create(PLUS, MULT, AND, OR, XOR, OROR, ANDAND);

  /**
   * OPERATIONS is broader than the operator sets above. It adds punctuation such as QUEST, COLON,
   * DOT, ELVIS, DOT_DOT_DOT and EQGT, plus all of ASSIGNMENT_OPERATIONS. It leaves out keyword
   * operators such as "typeof", "in" and "instanceof", and also DOT_DOT and COLON_COLON.
   */
  TokenSet OPERATIONS = TokenSet.orSet(
    TokenSet.create(LT, GT, LE, GE, EQEQ, NE, EQEQEQ, NEQEQ, PLUS, MINUS, MULT, MULTMULT, DIV, PERC, PLUSPLUS, MINUSMINUS,
                    LTLT, GTGT, GTGTGT, AND, OR, XOR, EXCL, TILDE, ANDAND, OROR, QUEST, COLON, QUEST_QUEST, PIPE, EQGT,
                    DOT, ELVIS, DOT_DOT_DOT),
    ASSIGNMENT_OPERATIONS);

  /**
   * Documentation comment "/** ... *&#47;"; the same element type as the stub element type that
   * parses its contents.
   */
  IElementType DOC_COMMENT = JSStubElementTypes.DOC_COMMENT;

  /**
   * This one-element set excludes block and documentation comments, which are not end-of-line
   * comments.
   */
  TokenSet END_OF_LINE_COMMENTS = TokenSet.create(END_OF_LINE_COMMENT);
  /**
   * COMMENTS includes DOC_COMMENT, whose value is read from JSStubElementTypes, and
   * XML_STYLE_COMMENT, which XML_TOKENS also holds.
   */
  TokenSet COMMENTS = TokenSet.create(END_OF_LINE_COMMENT, C_STYLE_COMMENT, DOC_COMMENT, XML_STYLE_COMMENT);
  /**
   * This set adds the platform WHITE_SPACE alias to COMMENTS. DOC_SPACE from documentation
   * comments is a different type and is not included.
   */
  TokenSet COMMENTS_AND_WHITESPACES = TokenSet.orSet(COMMENTS, TokenSet.create(WHITE_SPACE));
}
