/*
 * Parses type annotations for the JavaScript parser. tryParseType reads a colon-introduced type
 * only when the inherited ECMAL4 check passes, and parseType reads either one primitive type token
 * or a qualified name through the shared expression parser.
 */
package com.intellij.lang.javascript.parsing;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class JSPsiTypeParser<P extends JavaScriptParser> extends JavaScriptParserBase<P> {
  protected JSPsiTypeParser(P javaScriptParser) {
    super(javaScriptParser);
  }

  /**
   * A missing type name is reported as an error at the current position, but the result is still
   * true, so callers cannot tell from it whether a type was found.
   */
  public boolean parseType() {
    final IElementType t = builder.getTokenType();
    if (JSDocumentationUtils.ourPrimitiveTypeFilter.contains(t)) {
      builder.advanceLexer();
    }
    else if (!myJavaScriptParser.getExpressionParser().parseQualifiedTypeName()) {
      builder.error(getTypeNameExpectedMessage());
    }

    return true;
  }

  public boolean tryParseType() {
    if (builder.getTokenType() == JSTokenTypes.COLON && isECMAL4()) {
      builder.advanceLexer();

      boolean result = parseType();
      if (result) {
        IElementType tt = builder.getTokenType();
        // After the type, one trailing question or exclamation mark is consumed as part of the
        // annotation.
        if (tt == JSTokenTypes.QUEST || tt == JSTokenTypes.EXCL) {
          builder.advanceLexer();
        }
      }
      return result;
    }
    // Without a leading colon, or outside ECMAL4, no token is consumed.
    return false;
  }

  public boolean tryParseArrowFunctionReturnType() {
    return tryParseType();
  }

  public boolean tryParseFunctionReturnType() {
    // Goes through the owning parser's registered type parser rather than this instance, so a type
    // parser installed there handles function return types.
    return this.myJavaScriptParser.getTypeParser().tryParseType();
  }

  public boolean tryParseTypeParameterList() {
    return true;
  }

  public boolean tryParseTypeArgumentList(boolean revert) {
    return tryParseTypeArgumentList(revert, false);
  }

  public boolean tryParseTypeArgumentList(boolean revert, boolean allowNewLine) {
    return true;
  }

  public boolean parseTypeAliasType() {
    throw new UnsupportedOperationException("Not supported");
  }

  @NotNull
  protected String getTypeNameExpectedMessage() {
    return JSBundle.message("javascript.parser.message.expected.typename.or.*");
  }
}
