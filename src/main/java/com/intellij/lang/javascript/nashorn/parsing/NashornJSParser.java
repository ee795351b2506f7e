/*
 * Parses Nashorn scripts by putting its own expression parser on top of the JavaScript parser. A
 * here document is one HEREDOC_BODY token wrapped in a HEREDOC node. An argument list may be
 * followed by a function literal, and that literal goes inside the same ARGUMENT_LIST node.
 */
package com.intellij.lang.javascript.nashorn.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.nashorn.NashornJSElementTypes;
import com.intellij.lang.javascript.parsing.ExpressionParser;
import com.intellij.lang.javascript.parsing.FunctionParser;
import com.intellij.lang.javascript.parsing.JSPsiTypeParser;
import com.intellij.lang.javascript.parsing.JavaScriptParser;
import com.intellij.lang.javascript.parsing.StatementParser;

/**
 * The parser of Nashorn scripts. On top of JavaScript it reads here documents ({@code <<EOF ... EOF})
 * as expressions, and a function literal right after the parentheses of a call as its last argument
 * ({@code run(x) function () {...}}).
 */
public class NashornJSParser extends JavaScriptParser<NashornJSParser.NashornExpressionParser, StatementParser, FunctionParser, JSPsiTypeParser> {
  public NashornJSParser(PsiBuilder builder) {
    super(JavaScriptSupportLoader.NASHORN_JS, builder);
    // This must follow super(...), because the expression parser's base constructor reads this
    // parser's builder field.
    myExpressionParser = new NashornExpressionParser(this);
  }

  public static class NashornExpressionParser extends ExpressionParser<NashornJSParser> {
    protected NashornExpressionParser(NashornJSParser parser) {
      super(parser);
    }

    @Override
    public boolean parsePrimaryExpression() {
      // A here document reaches the parser as a single token, so it becomes a leaf expression
      // without any lookahead.
      if (builder.getTokenType() == JSTokenTypes.HEREDOC_BODY) {
        PsiBuilder.Marker heredoc = builder.mark();
        builder.advanceLexer();
        heredoc.done(NashornJSElementTypes.HEREDOC);
        return true;
      }
      return super.parsePrimaryExpression();
    }

    @Override
    public void parseArgumentList() {
      // The marker opens before the parenthesised list, so a trailing function literal can be
      // closed inside the same node.
      PsiBuilder.Marker argumentList = builder.mark();
      parseArgumentListNoMarker();
      // For run(x) function () {...}, the function keyword is still current after the closing
      // parenthesis, so the function becomes the last argument.
      if (builder.getTokenType() == JSTokenTypes.FUNCTION_KEYWORD) {
        myJavaScriptParser.getFunctionParser().parseFunctionExpression();
      }
      argumentList.done(NashornJSElementTypes.ARGUMENT_LIST);
    }
  }
}
