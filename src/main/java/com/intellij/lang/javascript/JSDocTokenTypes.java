package com.intellij.lang.javascript;

import com.intellij.psi.tree.IElementType;

/**
 * Tokens of documentation comments, produced by JSDocLexer, and the two composite node types that
 * JSDocParsing builds from them: a tag with its text, and the value (usually a name) of a tag.
 */
public interface JSDocTokenTypes {
  /**
   * Every type here is a JSDocElementType, so editor handlers read these tokens and nodes as
   * comment content, not as code.
   */
  IElementType DOC_COMMENT_START = new JSDocElementType("DOC_COMMENT_START"); // /**
  IElementType DOC_COMMENT_END = new JSDocElementType("DOC_COMMENT_END"); // */
  /**
   * The "*" that starts a continuation line of the comment.
   */
  IElementType DOC_COMMENT_LEADING_ASTERISK = new JSDocElementType("DOC_COMMENT_LEADING_ASTERISK");
  IElementType DOC_COMMENT_DATA = new JSDocElementType("DOC_COMMENT_DATA");
  /**
   * Whitespace inside a comment as the highlighting lexer reports it; the parsing lexer reports
   * plain whitespace instead.
   */
  IElementType DOC_SPACE = new JSDocElementType("DOC_SPACE");
  /**
   * Holds the leading "@"; a DOC_TAG node starts at this token.
   */
  IElementType DOC_TAG_NAME = new JSDocElementType("DOC_TAG_NAME"); // @param
  /**
   * The word that follows a tag name and its type, e.g. the parameter name of "@param {T} name".
   */
  IElementType DOC_TAG_VALUE_TOKEN = new JSDocElementType("DOC_TAG_VALUE_TOKEN");

  // punctuation of types written in braces, as in "{Array<string>}"
  IElementType DOC_LBRACE = new JSDocElementType("DOC_LBRACE");
  IElementType DOC_RBRACE = new JSDocElementType("DOC_RBRACE");
  IElementType DOC_LPAR = new JSDocElementType("DOC_LPAR");
  IElementType DOC_RPAR = new JSDocElementType("DOC_RPAR");
  IElementType DOC_LBRACKET = new JSDocElementType("DOC_LBRACKET");
  IElementType DOC_RBRACKET = new JSDocElementType("DOC_RBRACKET");
  IElementType DOC_LT = new JSDocElementType("DOC_LT");
  IElementType DOC_GT = new JSDocElementType("DOC_GT");

  /**
   * A tag from its name up to the next tag or the end of the comment.
   */
  IElementType DOC_TAG = new JSDocElementType("DOC_TAG");
  /**
   * Node built around a DOC_TAG_VALUE_TOKEN; it sits inside the DOC_TAG whose name precedes it.
   */
  IElementType DOC_TAG_VALUE = new JSDocElementType("DOC_TAG_VALUE");
}
