// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.colors.TextAttributesKey;

import static com.intellij.openapi.editor.colors.TextAttributesKey.createTextAttributesKey;

public interface DefaultLanguageHighlighterColors {
  TextAttributesKey IDENTIFIER = createTextAttributesKey("DEFAULT_IDENTIFIER");
  TextAttributesKey NUMBER = createTextAttributesKey("DEFAULT_NUMBER");
  TextAttributesKey KEYWORD = createTextAttributesKey("DEFAULT_KEYWORD");
  TextAttributesKey STRING = createTextAttributesKey("DEFAULT_STRING");
  TextAttributesKey BLOCK_COMMENT = createTextAttributesKey("DEFAULT_BLOCK_COMMENT");
  TextAttributesKey LINE_COMMENT = createTextAttributesKey("DEFAULT_LINE_COMMENT");
  TextAttributesKey DOC_COMMENT = createTextAttributesKey("DEFAULT_DOC_COMMENT");
  TextAttributesKey OPERATION_SIGN = createTextAttributesKey("DEFAULT_OPERATION_SIGN");
  TextAttributesKey BRACES = createTextAttributesKey("DEFAULT_BRACES");
  TextAttributesKey DOT = createTextAttributesKey("DEFAULT_DOT");
  TextAttributesKey SEMICOLON = createTextAttributesKey("DEFAULT_SEMICOLON");
  TextAttributesKey COMMA = createTextAttributesKey("DEFAULT_COMMA");
  TextAttributesKey PARENTHESES = createTextAttributesKey("DEFAULT_PARENTHS");
  TextAttributesKey BRACKETS = createTextAttributesKey("DEFAULT_BRACKETS");
  TextAttributesKey VALID_STRING_ESCAPE = createTextAttributesKey("DEFAULT_VALID_STRING_ESCAPE");
  TextAttributesKey INVALID_STRING_ESCAPE = createTextAttributesKey("DEFAULT_INVALID_STRING_ESCAPE");
  TextAttributesKey LOCAL_VARIABLE = createTextAttributesKey("DEFAULT_LOCAL_VARIABLE", IDENTIFIER);
  TextAttributesKey GLOBAL_VARIABLE = createTextAttributesKey("DEFAULT_GLOBAL_VARIABLE", IDENTIFIER);
  TextAttributesKey FUNCTION_DECLARATION = createTextAttributesKey("DEFAULT_FUNCTION_DECLARATION", IDENTIFIER);
  TextAttributesKey CLASS_NAME = createTextAttributesKey("DEFAULT_CLASS_NAME", IDENTIFIER);
  TextAttributesKey INSTANCE_METHOD = createTextAttributesKey("DEFAULT_INSTANCE_METHOD", FUNCTION_DECLARATION);
  TextAttributesKey INSTANCE_FIELD = createTextAttributesKey("DEFAULT_INSTANCE_FIELD", IDENTIFIER);
  TextAttributesKey PARAMETER = createTextAttributesKey("DEFAULT_PARAMETER", IDENTIFIER);
  TextAttributesKey DOC_COMMENT_TAG = createTextAttributesKey("DEFAULT_DOC_COMMENT_TAG", DOC_COMMENT);
  TextAttributesKey MARKUP_TAG = createTextAttributesKey("DEFAULT_TAG");
  TextAttributesKey MARKUP_ATTRIBUTE = createTextAttributesKey("DEFAULT_ATTRIBUTE", IDENTIFIER);
  TextAttributesKey MARKUP_ENTITY = createTextAttributesKey("DEFAULT_ENTITY", IDENTIFIER);
}
