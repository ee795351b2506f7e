package com.intellij.lang.javascript;

import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lexer.LayeredLexer;
import com.intellij.lexer.StringLiteralLexer;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

/**
 * The lexer of the editor highlighting: documentation comments come out as JSDoc tokens, and
 * string literals are split further so that their escape sequences can be coloured.
 */
public class JavaScriptHighlightingLexer extends LayeredLexer {
  public JavaScriptHighlightingLexer(@NotNull DialectOptionHolder optionHolder) {
    super(new JSFlexAdapter(optionHolder, true));
    // A dialect older than ECMAScript 6 gets template-string handling only when it declares that
    // feature.
    boolean es6 = optionHolder.isECMA6 || optionHolder.hasFeature(JSLanguageFeature.STRING_TEMPLATES);
    // Only plain string literal tokens are split by this layer; every other token keeps the type
    // the adapter gave it.
    registerLayer(new JSStringLiteralLexer(StringLiteralLexer.NO_QUOTE_CHAR, JSTokenTypes.STRING_LITERAL, "/", true, es6, true),
                  new IElementType[]{JSTokenTypes.STRING_LITERAL});
  }

  /**
   * The token of a tag's value in a documentation comment, such as the name after "@param".
   */
  @NotNull
  public static IElementType getTagContentTokenType() {
    return JSDocTokenTypes.DOC_TAG_VALUE_TOKEN;
  }
}
